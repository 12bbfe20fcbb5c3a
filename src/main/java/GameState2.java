import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameState2 {
	
	public GameState2() {
		displayHost = GameLevel.instance;
	}
	
	public void load(DataInputStream in) {
		
	}
	
	public void start() {
	}
	
	public void stop() {
	}
	
	public void render(Graphics g) {
	}
	
	public void renderOverlay(Graphics g) {
	}
	
	public void renderHud(Graphics g) {
	}
	
	public void update(long frameTime) {
	}
	
	public static GameLevel displayHost = null;
}
