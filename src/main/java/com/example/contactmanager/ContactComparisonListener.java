/*
 * Callback that receives the local and remote contact lists once a contact comparison completes.
 */
package com.example.contactmanager;

import java.util.ArrayList;

public interface ContactComparisonListener {

	/**
	 * Triggered with the results of a contact comparison.
	 */
	void onComparisonComplete(ArrayList<Contact> localContacts, ArrayList<Contact> remoteContacts);


}
