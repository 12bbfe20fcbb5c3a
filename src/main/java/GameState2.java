/*
 * Base game state whose load, update, paint and time-shift methods are empty hooks a subclass can
 * override; constructing one stores GameLevel.instance in the shared static displayHost.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class GameState2 {
	
	public GameState2() {
		displayHost = GameLevel.instance;
	}
	
	public void load(DataInputStream in) {
		
	}
	
	public void release() {
	}
	
	public void update() {
	}
	
	public void paint(Graphics g) {
	}
	
	public void paintFront(Graphics g) {
	}
	
	public void paintHud(Graphics g) {
	}
	
	public void shiftTime(long ms) {
	}
	
	public static GameLevel displayHost = null;
}
