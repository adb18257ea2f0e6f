/*
 * Builds the guardian choices for an arrival or leave event. initGuardianArray pairs each stored
 * relation in RELATIONS with the label at the same index of R.array.bases_guardian_relations,
 * fills the maps in both directions and fills the two label lists. It then appends the "other"
 * label last, to the picker list only. Everything is cleared first, so calling it again does not
 * duplicate entries.
 */
package com.velvivex.itofoolibrary.event;

import com.velvivex.itofoolibrary.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Arrival and leave: the child's day, time, and who brought or picked the child up. The guardian
 * is stored as a relation ("father", ..., "schoolbus") or as a typed name, and shown by its label.
 */
public class SchoolFragment extends EventModelTemplate {
	/** The relation a batch (the school bus run) is recorded with. */
	public static final String Relation_School_Bus = "schoolbus";

	/** The stored relations, in the order of the labels of R.array.bases_guardian_relations. */
	static final String[] RELATIONS = {"father", "mother", "grandfather", "grandmother", "guardian", Relation_School_Bus};

	/** Stored relation to label. */
	protected HashMap<String, String> mRelationMap = new HashMap<String, String>();
	/** Label to stored relation. */
	protected HashMap<String, String> mGuardianResourceMap = new HashMap<String, String>();
	/** The labels of the guardian picker; the last one opens the field for a typed name. */
	protected ArrayList<String> mGuardianResourceArr = new ArrayList<String>();
	/** The labels a guardian is chosen from. */
	protected ArrayList<String> mRelationshipArr = new ArrayList<String>();

	protected void initGuardianArray() {
		String[] labels = getResources().getStringArray(R.array.bases_guardian_relations);
		mRelationMap.clear();
		mGuardianResourceMap.clear();
		mGuardianResourceArr.clear();
		mRelationshipArr.clear();
		// Stops at the shorter array. With six relations and five labels, "schoolbus" gets no
		// label and no map entries.
		for (int i = 0; i < RELATIONS.length && i < labels.length; i++) {
			mRelationMap.put(RELATIONS[i], labels[i]);
			mGuardianResourceMap.put(labels[i], RELATIONS[i]);
			mGuardianResourceArr.add(labels[i]);
			mRelationshipArr.add(labels[i]);
		}
		// Only mGuardianResourceArr gets this extra label, so it is one entry longer than
		// mRelationshipArr, and the label has no entry in mGuardianResourceMap.
		mGuardianResourceArr.add(getString(R.string.bases_guardian_other));
	}
}
