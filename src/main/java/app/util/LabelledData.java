package app.util;

/**
 * Holds a named data item, with optional translation code, translation key
 * and label text.
 */
public class LabelledData {

	private String dataName;
	private String dataItem;
	private int translationCode;
	private String translationKey;
	private String labelText;
	private int translationType;
	
	/**
	 * Factory method, to create a new LabelledData from the data name,
	 * the data, and the default (original) label text. 
	 * @param dataName
	 * @param displayText
	 * @param label
	 * @return
	 */
	public static LabelledData create( String dataName, String displayText, String label ) {
		// A value of -1 for both type and code marks "no translation".
		return new LabelledData( dataName, displayText, -1, -1, null, label );
	}
	
	/**
	 * Constructor for LabelledData.
	 */
	public LabelledData( String dataName, 
			             String dataItem, 
			             int translationType, 
			             int translationCode, 
			             String translationKey, 
			             String labelText) {
		this.dataName = dataName;
		this.dataItem = dataItem;
		this.translationType = translationType;
		this.translationCode = translationCode;
		this.labelText = labelText;
		this.translationKey = translationKey;
	}

	public String getDataName() {
		return dataName;
	}

	public boolean hasTranslation() {
		// Only the code decides this; translationType is not consulted.
		return translationCode != -1;
	}
	
	public int getTranslationCode() {
		return translationCode;
	}

	public int getTranslationType() {
		return translationType;
	}
	
	public String getTranslationKey() {
		return translationKey;
	}
	
	public String getDataItem() {
		return dataItem;
	}
	
	/**
	 * Label text, when set, takes precedence over the raw data item.
	 */
	public String getDisplayText() {
		if ( labelText == null ) {
			return dataItem;
		} else {
			return labelText;
		}
		
	}

	/**
	 * Convenience accessor; returns true if the data item is "true",
	 * otherwise returns false.
	 * @return
	 */
	public boolean isTrue() {
		// This is an exact, case-sensitive match, so "TRUE" and null both give false.
		return "true".equals(dataItem);
	}
	
	/**
	 * Convenience accessor. Assumes that the data item is an
	 * integer. If it is not an integer, returns -1.
	 * @return
	 */
	public int getIntValue() {
		// -1 is also returned for null or non-numeric data, so it cannot be told apart from a
		// stored "-1".
		int result = -1;
		try {
			result = Integer.parseInt(dataItem);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
		
	public String toString() {
		return new StringBuffer("jiLabelledData [")
				.append("dataName=").append(dataName)
				.append(", dataItem=").append(dataItem)
				.append(", translationCode=").append(translationCode)
				.append(", translationKey=").append(translationKey)
				.append(", labelText=").append(labelText)
				.append("]")
				.toString();
	}

	public String toShortString() {
		return new StringBuffer("[")
				.append("dataName=").append(dataName)
				.append(", dataItem=").append(dataItem)
				.append("]")
				.toString();
	}

}
