package evia.paradigma;

/** A problem found while running a flow. */
public final class FlowException extends RuntimeException {
	/** the block that was running when the error happened, or null. */
	Block block;

	/**
	 * ExprParser raises syntax errors through this constructor, leaving block null.
	 */
	FlowException(String message) {
		super(message);
	}

	FlowException(Block block, String message) {
		super(message);
		this.block = block;
	}
}
