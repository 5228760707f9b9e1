package nl.zalleren.wool.agent.userservice.knowledgebase.exception;

/**
 * Exception thrown when the knowledge base cannot be loaded or updated for whatever reason
 */
public class KnowledgeBaseException extends Exception {

	private static final long serialVersionUID = -8591019315920219483L;

	/**
	 * Only a message is kept; no cause exception is chained.
	 */
	public KnowledgeBaseException(String message) {
		super(message);
	}

}
