/*
 * Sends create, read, update and delete requests for documents in one collection to the document
 * API, and returns each response as the base class processes it. Every address is baseUri followed
 * by the collection and, except for create, a slash and the id.
 */
package com.norrara.devcenter.services.core;

import java.io.UnsupportedEncodingException;

/**
 * The caller's part in the tests: a service of the platform's document API.
 */
public class DocumentService extends ServiceBase {
	private final String baseUri;

	public DocumentService(IAuthProvider authProvider, String baseUri) {
		super(authProvider);
		this.baseUri = baseUri;
	}

	/**
	 * Passes type to the base class twice, as both of its extra constructor arguments.
	 */
	public DocumentService(IAuthProvider authProvider, String baseUri, String type) {
		super(authProvider, type, type);
		this.baseUri = baseUri;
	}

	public String create(String collection, String body) throws UnsupportedEncodingException, ServiceException {
		return processResponse(doPost(baseUri + collection, body));
	}

	public String read(String collection, Object id) throws UnsupportedEncodingException, ServiceException {
		// The id is turned into text by string concatenation, so read("orders", 7) asks for
		// baseUri + "orders/7". Neither the collection nor the id is encoded.
		return processResponse(doGet(baseUri + collection + "/" + id));
	}

	public String update(String collection, Object id, String body) throws UnsupportedEncodingException, ServiceException {
		return processResponse(doPut(baseUri + collection + "/" + id, body));
	}

	public String delete(String collection, Object id) throws UnsupportedEncodingException, ServiceException {
		return processResponse(doDelete(baseUri + collection + "/" + id));
	}
}
