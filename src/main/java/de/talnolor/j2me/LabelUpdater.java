package de.talnolor.j2me;

/**
 * Sets the text of a screen's edit field.
 */
class LabelUpdater implements Runnable {
	final TextInputScreen owner;
	final String text;

	/**
	 * Holds the screen and text so run() can apply them later.
	 */
	LabelUpdater(TextInputScreen owner, String text) {
		this.owner = owner;
		this.text = text;
	}

	@Override
	public void run() {
		owner.editField.setText(text);
	}
}
