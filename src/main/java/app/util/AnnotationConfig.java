/*
 * Builds a table of annotation rules from the options stored under a base name, and can index it
 * into a map from each rule name to the set of values it allows. Row 0 pairs the base rule list
 * with the allowed list. Each later row pairs one type-list entry with the allowed-list entry at
 * the same position. buildIndex reads only the finished table, so it must run after the
 * constructor has filled it, which the prefetch flag does at once. getEnabledTypes works apart
 * from the table and filters a type list by the options of its argument.
 */
package app.util;

import java.util.HashMap;
import java.util.HashSet;

import app.document.DocumentFlags;
import valritor.logging.jiLogManager;

public class AnnotationConfig {

	private String baseName;
	/**
	 * Rule name to HashSet of allowed values, or to a set holding only "ALL"; stays null until
	 * buildIndex runs.
	 */
	private HashMap allowedValues;
	/**
	 * One row per rule: [i][0] holds the rule names and [i][1] their allowed values; an empty
	 * [i][1] means any value.
	 */
	private String[][][] rules;
	
	public AnnotationConfig( String baseName ) {
		this( baseName, false );
	}
	
	public AnnotationConfig( String baseName, boolean prefetch ) {
        this.baseName = baseName;
        this.rules = null;
        int count = 0;
        int ruleCount = 0;
        int ruleIdx = 0;
        String[] basis =           
            splitList(DocumentFlags.getStringOption( baseName, DocumentFlags.BASE_RULES_KEY ));
        String[] types =           
            DocumentFlags.getArrayOption( baseName, DocumentFlags.TYPE_LIST_KEY );
        String[] allowed = splitList(DocumentFlags.getStringOption( baseName, DocumentFlags.ALLOWED_KEY));
        String[] allowedList =           
            DocumentFlags.getArrayOption( baseName, DocumentFlags.ALLOWED_LISTS_KEY );
        
        if ( basis != null) count++;
        if ( allowed == null ) allowed = new String[0];
        // Row 0 always exists, so the table has one row plus one per type entry; three type
        // entries give four rows.
        ruleCount++;
        if ( types != null ){
           count += types.length;
           if ( allowedList == null ) {
               allowedList = new String[0];
               ruleCount += types.length;
           } else {
               ruleCount += types.length;
           }
        } 
        if ( ruleCount != 0 ) {
            this.rules = new String[ruleCount][2][];
            ruleCount--;
            // splitList never returns null, so basis and allowed are at least empty arrays by this
            // point.
            if ( allowed != null ) {
                this.rules[ruleIdx][0] = basis;
    		    this.rules[ruleIdx++][1] = allowed;
            }
            if ( types != null ) {
                for ( int i = 0; i < types.length; i++ ) {
                        // types and allowedList are paired by position. Each index i forms one
                        // rule; a type with no matching allowedList entry gets an empty list.
                        this.rules[ruleIdx][0] = splitList(types[i]);
                        if ( i < allowedList.length ) {
                            this.rules[ruleIdx][1] = splitList(allowedList[i]);
                        } else {
                            this.rules[ruleIdx][1] = new String[0];
                        }
                    ruleIdx++;
                }
            }
        }
        
        if (prefetch) {
        	buildIndex();
        }
	}

	/**
	 * When the debug or enable flag is set, appends four fixed names to the configured list and
	 * removes disabled ones; otherwise it only splits the configured list.
	 */
	public String[] getEnabledTypes(String rawPassword ) {
		String typeList = DocumentFlags.getStringOption( rawPassword, DocumentFlags.TYPE_PARAM_KEY );
		if ( DocumentFlags.getBoolOptionValue( rawPassword, DocumentFlags.DEBUG_FLAG ) ||
			 DocumentFlags.getBoolOptionValue( rawPassword, DocumentFlags.ENABLE_FLAG )	){
		     String suffix = typeList == null ? "" : typeList +", ";
			 String typeNames = suffix + "RULER, ANGLE, SQUARE, CIRCLE";
			 String disabled = 
				TextUtil.toUpper(DocumentFlags.getStringOption( rawPassword, 
						DocumentFlags.DISABLED_TYPES_KEY ));
			 String[] types = splitList(typeNames);
			 String type;
			 typeList = "";
			 for ( int i = 0; i < types.length; i++) {
				 type = types[i].trim();
				 // Matching is by containment in the upper-cased disabled text, so a disabled
				 // value of "ANGLE, CIRCLE" removes both of those names.
				 if ( disabled.indexOf(type) != -1 ) {
					if (jiLogManager.isTrace(jiLogManager.TRACE_ANNOT)) jiLogManager.logText(rawPassword, 
							"Enabling annotation type: " + type);
				 } else {
					typeList += type + ", "; 
				 }
			 }
			 // Each kept name adds ", ", so the final separator is cut before splitting.
			 if ( typeList.endsWith(", ") ) {
				typeList = typeList.substring( 0, typeList.length()-2);
			 }
		} 
		return TextUtil.split(typeList);
	}
	
    /**
     * Runs only once, because allowedValues is null only before the first call.
     */
    private void buildIndex() {
        if (allowedValues == null) {
            allowedValues = new HashMap();
            HashSet allowed = null;
            String[] userTypes = null;
            String[] rule = null;
            
            if ( rules != null ){
                for ( int i = 0; i < rules.length; i++) {
                    rule = rules[i][0];
                    userTypes = rules[i][1];
                    for( int j = 0; j < rule.length;j++) {
                        // A name found in several rules merges their values into one set, so rows
                        // {A}->{x} and {A}->{y} give A->{x, y}.
                        allowed = (HashSet)allowedValues.get(rule[j]);
                        if ( allowed == null ){
                            allowed = new HashSet();
                            allowedValues.put(rule[j], allowed);
                        }
                        // an empty type list means ALL; once ALL is set no further types are added
                        if ( userTypes.length == 0  ) {
                            allowed.clear();
                            allowed.add("ALL");
                        } else if ( ! allowed.contains( "ALL" )){
                            for ( int k = 0; k < userTypes.length; k++) {
                                allowed.add(userTypes[k]); 
                            }
                        }
                    }
                }
            }
        }
        
    }
	
    /**
     * Returns the table itself, so any change a caller makes alters this config.
     */
    public String[][][] getRules() {
        return rules;
    }
	
	/**
	 * Gives an empty array rather than null when TextUtil.split returns null, so callers can loop
	 * without checking.
	 */
	private String[] splitList( String param ){
	    String[] result = TextUtil.split(param);
	    if ( result == null ) {
	        result = new String[0];
	    }
	    for ( int i=0; i<result.length; i++){
	        result[i] = TextUtil.normalize( result[i]);
	    }
	    return result;
	}

}
