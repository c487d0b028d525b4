package javax.obex;

/**
 * Answers OBEX authentication challenges. Authentication is not supported by this implementation,
 * which takes an Authenticator but never calls it.
 */
public interface Authenticator {
}
