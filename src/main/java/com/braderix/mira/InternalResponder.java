/*
 * Serves as the reply handle passed to client methods invoked by reflection, sending "_result" or
 * "_error" on stream 0 under the transaction id of the server's request.
 */
package com.braderix.mira;

class InternalResponder implements Responder {
	private int _transactionId;
	private Connector _connector;

	public InternalResponder(int transactionId, Connector connector) {
		_transactionId = transactionId;
		_connector = connector;
	}

	@Override
	public void onResult(Object... arguments) {
		// A null slot is put before the reply values, so the arguments (x) are sent as (null, x).
		Object[] newArguments =  new Object[arguments.length+1];
		newArguments[0] = null;
		System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
		_connector.sendCommand("_result", _transactionId, 0, newArguments);
	}

	@Override
	public void onError(Object... arguments) {
		Object[] newArguments =  new Object[arguments.length+1];
		newArguments[0] = null;
		System.arraycopy(arguments, 0, newArguments, 1, arguments.length);
		_connector.sendCommand("_error", _transactionId, 0, newArguments);
	}
}
