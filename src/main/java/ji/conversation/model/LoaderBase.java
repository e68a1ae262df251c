package ji.conversation.model;

/** Base of the loaders of conversation definitions. */
public abstract class LoaderBase {
	protected LoaderBase() {
	}
}
