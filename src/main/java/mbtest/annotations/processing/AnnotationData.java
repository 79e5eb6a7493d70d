/*
 * Mutable holder that the annotation handlers fill: by default a method is enabled, inheriting,
 * not run once, and has empty sets with an empty default value. The getters return the live sets,
 * so handlers add to them in place. The fields are package-private, so AfterMethodHandler reads
 * affectedGroups directly.
 */
package mbtest.annotations.processing;

import java.util.HashSet;
import java.util.Set;

/**
 * Data defined in the annotations to be stored in corresponding components:
 * groups, enabled etc.
 */
public class AnnotationData {
	Set <String> groups = new HashSet<String> ();
	/**
	 * Set true only from AfterMethod's lastTimeOnly among the handlers here; it decides whether
	 * TestRunner.postExecute invokes the method.
	 */
	boolean once = false;
	/**
	 * Handlers set this false when inheritGroups is off, in which case no class groups were
	 * merged.
	 */
	boolean inherited = true;
	boolean enabled = true;
	Set <String> affectedGroups = new HashSet<String>();
	Set <String> dependOnGroups = new HashSet<String>();
	Set <String> notBeforeGroups = new HashSet<String>();
	Set <String> dependOnMethods = new HashSet<String>();
	Set <String> notBeforeMethods = new HashSet<String>();
	/**
	 * Starts as an empty string, matching the default of the State annotation's defaultValue.
	 */
	String defaultValue = "";
	
	public Set <String> getGroups () {
		return groups;
	}
	
	public boolean isOnce () {
		return once;
	}
	
	public void setOnce (boolean b) {
		once = b;
	}
	
	public boolean isInherited () {
		return inherited;
	}
	
	public void setInherited (boolean inherited) {
		this.inherited = inherited;
	}

	public boolean isEnabled () {
		return enabled;
	}
	
	public void setEnabled (boolean enabled) {
		this.enabled = enabled;
	}
	
	public Set<String> getAffectedGroups() {
		return affectedGroups;
	}

	public Set<String> getDependOnGroups() {
		return dependOnGroups;
	}

	public Set<String> getNotBeforeGroups() {
		return notBeforeGroups;
	}

	public Set<String> getDependOnMethods() {
		return dependOnMethods;
	}

	public Set<String> getNotBeforeMethods() {
		return notBeforeMethods;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
}
