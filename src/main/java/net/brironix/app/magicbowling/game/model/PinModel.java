package net.brironix.app.magicbowling.game.model;

/**
 * Placeholder for the pin model; the game only constructs it.
 */
public final class PinModel {

	public PinModel() {
	}
}
