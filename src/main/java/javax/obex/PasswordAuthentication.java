package javax.obex;

public class PasswordAuthentication {
	private byte[] userName = null;
	private byte[] password = null;
	/**
	 * Creates a new <code>PasswordAuthentication</code> object from the given user name and 
	 * password.
	 * @param userName the user name. This is can be <code>null</code>.
	 * @param password the user's password. This cannot be <code>null</code>.
	 * @exception NullPointerException if <code>password</code> is <code>null</code>
	 */
	public PasswordAuthentication(byte[] userName, byte[] password) {
		// A null password is rejected before any copying, so a failed construction leaves no
		// half-filled object.
		if (password == null) throw new NullPointerException();
		if (userName != null) {
			// The caller's arrays are copied, so later changes the caller makes to them do not
			// reach this object.
			this.userName = new byte[userName.length];
			System.arraycopy(userName, 0, this.userName, 0, userName.length);	
		}
		this.password = new byte[password.length];
		System.arraycopy(password, 0, this.password, 0, password.length);
	}
    
	/**
	 * Gets the user name.
	 * @return the user's user name. This may return <code>null</code>.
	 */ 
	public byte[] getUserName() {
		// The stored array itself is returned, so a caller writing into it changes what this
		// object holds.
		return userName;
	}
    
	/**
	 * Gets the user's password.
	 * @return the user's password. This will not return <code>null</code>.
	 */ 
	public byte[] getPassword() {
		return password;
	}
}
