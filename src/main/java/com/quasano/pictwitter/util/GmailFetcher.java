package com.quasano.pictwitter.util;

import com.quasano.pictwitter.beans.NameAndEmail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GmailFetcher {

	/**
	 * The account and password are accepted but not kept or used.
	 */
	public GmailFetcher(String account, String password) {
	}

	// Contact fetching is not implemented; always returns an empty list.
	public List<NameAndEmail> getAllContacts() throws IOException {
		List<NameAndEmail> result = new ArrayList<NameAndEmail>();
		return result;
	}
}
