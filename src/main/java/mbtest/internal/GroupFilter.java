/*
 * Filters annotated items by group. groups and retained each require at least one shared group,
 * excluded rejects any shared group, and an empty set imposes no condition. The getters return the
 * live sets, so callers fill them before calling isSuitable.
 */
package mbtest.internal;

import java.util.HashSet;
import java.util.Set;

import mbtest.annotations.processing.AnnotationData;

public class GroupFilter {
	Set<String> groups = new HashSet<String>();
	Set<String> excluded = new HashSet<String>();
	Set<String> retained = new HashSet<String>();
	public Set<String> getGroups() {
		return groups;
	}
	public Set<String> getExcluded() {
		return excluded;
	}
	public Set<String> getRetained() {
		return retained;
	}
	public boolean isSuitable(AnnotationData ai) {
		boolean found = false;
		Set<String> usedGroups = ai.getGroups();
		if (!groups.isEmpty()) {
			if (usedGroups.isEmpty()) return false;
			found = false;
			for (String group: groups) {
				if (usedGroups.contains(group)) {
					found = true;
					break;
				}
			}
			if (!found) return false;
		}
		// Items without groups skip this check; with groups {a,b}, excluded {b} rejects the item
		// and {c} keeps it.
		if (!excluded.isEmpty() && !usedGroups.isEmpty()) {
			for (String group: excluded) {
				if (usedGroups.contains(group)) return false;
			}			
		}
		if (!retained.isEmpty()) {
			if (usedGroups.isEmpty()) return false;
			found = false;
			for (String group: retained) {
				if (usedGroups.contains(group)) {
					found = true;
					break;
				}
			}
			if (!found) return false;				
		}
		return true;
	}
}
