/**
 * Paces a game loop to a fixed frame rate with a millisecond budget. Each markFrame adds one
 * frame's worth. Throttle subtracts the time elapsed since that mark, then sleeps in 10 ms steps
 * while budget remains, or yields if none is left. Calls must alternate markFrame then throttle,
 * because throttle returns at once without a fresh mark.
 */
public final class FrameTimer {

public int frameRate;
public int frameMillis;
public long lastMarkMillis;
public int budgetMillis;
public boolean marked = false;

public FrameTimer(int rate) {
		setFrameRate(rate);
	}

private void setFrameRate(int rate) {
		frameRate = rate;
		// Integer division truncates, so rate 30 gives 33 ms; a rate of zero throws
		// ArithmeticException.
		frameMillis = 1000 / rate;
		budgetMillis = 0;
		marked = false;
	}

public final void markFrame(long currentMillis) {
		lastMarkMillis = currentMillis;
		budgetMillis += frameMillis;
		marked = true;
	}

public final void markNow() {
		markFrame(System.currentTimeMillis());
	}

public final boolean isBehind() {
		return budgetMillis > 0;
	}

public final void throttle() {
		if (!marked) {
			return;
		}
		marked = false;
		long currentTime = System.currentTimeMillis();
		// Leftover budget, including a negative one after a slow frame, carries into the next mark
		// and shortens later waits.
		budgetMillis = (int)(budgetMillis-(currentTime-lastMarkMillis));
		if (budgetMillis > 10) {
			do {
				long preSleep = System.currentTimeMillis();
				try {
					Thread.sleep(10);
				} catch (Exception err) {
				}
				if (budgetMillis > 0) {
					budgetMillis = (int)(budgetMillis-(System.currentTimeMillis()-preSleep));
				}
			} while (budgetMillis > 10);
		} else if (budgetMillis > 0) {
			try {
				Thread.sleep(10);
			} catch (Exception err) {
			}
			budgetMillis -= 10;
		} else {
			try {
				Thread.yield();
			} catch (Exception err) {
			}
		}
	}
}
