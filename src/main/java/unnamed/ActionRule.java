package unnamed;

public abstract class ActionRule extends GameThread {

	public void handleAction(int action) {
		// Only the low ten bits choose the action, so codes 0 and 2 are no-ops and any other code
		// is logged.
		switch (action & 0x000003ff) {
		case 0:
			break;
		case 2:
			break;
		default:
			Log.error("Unknown action: " + action, 1);
		}
	}

	public boolean checkCondition(int condition) {
		// For example, 0x403 gives code 3 and timer index 1.
		switch (condition & 0x000003ff) {
		case 1:
			return false;
		case 2:
			return true;
		case 3:
			// The upper bits hold the timer index
			return timerDeadlines[condition >> 10] < 0L;
		default:
			Log.error("Unknown condition: " + (condition & 0x000003ff), 1);
		}
		// Unknown codes are logged and then yield false.
		return false;
	}

}
