/*
 * Runnable that copies the owner input field's hint string into its edit text widget when run.
 */
package de.talnolor.j2me;

class HintUpdater implements Runnable {
		final InputField owner;
		
		HintUpdater(InputField owner) {
		 this.owner = owner;
		}
		
		@Override
		public void run() {
		 owner.editText.setHint(owner.hint);
		}
	}
