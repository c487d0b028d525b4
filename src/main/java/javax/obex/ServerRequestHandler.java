package javax.obex;

import unnamed.ObexHeaderSet;

/** 
 * This class handles server requests for the default OBEX implementation.
 */
public class ServerRequestHandler {
	/**
	 * Each handler instance has a connection ID of its own.
	 */
	private long connectionID = -1;
    
	/**
	 * Sets the connection ID of the server.
	 * @param connectionID a connection ID value sent by the client or the server.
	 * @throws IllegalArgumentException if <code>connectionID</code> is < -1.
	 */
	public void setConnectionID(long connectionID) {
		// A long can never exceed 0x7FFFFFFFFFFFFFFF, so only the lower bound ever rejects a
		// value; -1 itself is accepted and marks an unset ID.
		if ((connectionID < -1) || (connectionID > 0x7FFFFFFFFFFFFFFFL))
			throw new IllegalArgumentException("Invalid Connection ID. Out of Range");
		this.connectionID = connectionID;
	}
    
	/**
	 * This method returns the current connection ID of the server.
	 * @return a connection ID. -1 is invalid connection ID.
	 */
	public long getConnectionID() {
		return connectionID;
	}
    
	/**
	 * This method creates a <code>HeaderSet</code> object for use with the <code>Operation</code>
	 * interface <code>sendHeaders()</code> and <code>getReceivedHeaders()</code> methods.
	 * @return a <code>HeaderSet</code> object
	 */
	public final HeaderSet createHeaderSet() {
		return new ObexHeaderSet();
	}
    
	/**
	 * This method is invoked by the server when a client makes a connect request. User can
	 * override this method in subclass and return any response code that it deems appropriate.
	 * @param request the headers sent by the client in the connect request
	 * @param reply the headers that should be sent in an OBEX response message
	 * @return <code>ResponseCodes.OBEX_HTTP_OK</code>
	 */
	public int onConnect(HeaderSet request, HeaderSet reply) {
		// The default accepts every connect request; a subclass overrides this to refuse some.
		return ResponseCodes.OBEX_HTTP_OK;
	}
    
	/**
	 * This method is invoked by the server when a client makes a disconnect request.
	 * Users can override this if users wish to do extra work when the client disconnects.
	 * @param request the headers sent by the client in the disconnect  request
	 * @param reply the headers that should be sent in an OBEX response message
	 */
	public void onDisconnect(HeaderSet request, HeaderSet reply) { }
    
	/**
	 * This method is invoked by the server when a client makes a <code>setPath()</code> request.
	 * User can override this method in subclass and return any response code that it 
	 * deems appropriate.
	 * The default is to send a response code <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>.
	 * @param request the headers sent by the client in the <code>setPath()</code>  request
	 * @param reply the headers that should be sent in an OBEX response
	 * @param backup the backup flag of the request
	 * @param create the create flag of the request
	 * @return <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>
	 */
	public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup, boolean create) {
		// Subclasses that support folder browsing must override this, otherwise every setPath
		// request is refused.
		return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
	}
    
	/**
	 * This method is invoked by the server when a client makes a delete request.
	 * User can override this method in subclass and return any response code that it 
	 * deems appropriate.
	 * The default is to send a response code <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>.
	 * @param request the headers sent by the client in the delete request
	 * @param reply the headers that should be sent in an OBEX response
	 * @return <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>
	 */
	public int onDelete(HeaderSet request, HeaderSet reply) {
		// Delete requests are refused unless a subclass overrides this.
		return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;		
	}
    
	/**
	 * This method is invoked by the server when a client makes a put request. User can override this
	 * method in subclass and return any response code that it deems appropriate.
	 * The default is to send a response code <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>.
	 * @param op the operation object that provides access to the data in the put request
	 * @return <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>
	 */
	public int onPut(Operation op) {
		// Put requests are refused unless a subclass overrides this.
		return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
	}
    
	/**
	 * This method is invoked by the server when a client makes a get request. User can override this
	 * method in subclass and return any response code that it deems appropriate.
	 * The default is to send a response code <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>.
	 * @param op the operation object that provides access to the data in the get request
	 * @return <code>ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED</code>
	 */
	public int onGet(Operation op) {
		// Get requests are refused unless a subclass overrides this.
		return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;		
	}
    
	/**
	 * This method is called when an authentication response fails to authenticate the client.
	 * Users can override this method in subclass in order to be notified if an authentication
	 * fails.
	 * @param userName the user name to be used in the authentication challenge 
	 * which may be null
	 */
	public void onAuthenticationFailure(byte[] userName) { }    	
}
