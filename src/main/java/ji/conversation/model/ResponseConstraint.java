package ji.conversation.model;

/** One value a constraint offers. */
public interface ResponseConstraint {
	/** True for the value given as the default. */
	public boolean isValidated();

	public String getValueText();
}
