package net.brironix.app.magicbowling.game;

/**
 * Receives the clicks of ButtonWidgets.
 */
public interface TouchHandler {
	void onButtonPressed(int id);

	/**
	 * @param button the button clicked
	 * @param id the id the button was clicked with, for BowlingGame the state it was pressed in
	 */
	void onButtonClick(ButtonWidget button, int id);
}
