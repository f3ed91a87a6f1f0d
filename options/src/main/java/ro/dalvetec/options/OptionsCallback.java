/*
 * Callback contract with a no-argument aet and a three-argument bet.
 */
package ro.dalvetec.options;

public interface OptionsCallback {
    
    void aet();
    
    void bet(String[] className, String desc, boolean isPublic);
}
