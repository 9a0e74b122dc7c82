/*
 * Maps a short code to an array of category numbers between 0 and 5 through a chain of exact,
 * case-sensitive string matches, so "Ba" and "BA" are different keys. Each match builds a new one-
 * or two-element array; three codes (BT, IC, OC) map to two numbers, kept in the order written. A
 * code with no match gives null.
 */
package com.obvovik.visualizations.story;

/**
 * Public class whose only method is package-private, so callers outside this package cannot reach
 * the mapping.
 */
public class CategoryCodeMapper {

	/**
	 * Returns null for an unknown code; a null code throws NullPointerException at the first
	 * compareTo call. Example: "BT" fails every earlier test and returns {5, 4}.
	 */
	static int[] categoriesFor(String code) {
		// Stays null when no branch below matches, and that null is what the method returns.
		int[] canvases = null;
		
		// compareTo returning 0 means the two strings hold exactly the same characters, the same
		// test as equals.
		if (code.compareTo("AA") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("AS") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("Ba") == 0) {
			canvases = new int[] {1};
		}
		else if (code.compareTo("Bc") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("BT") == 0) {
			canvases = new int[] {5, 4};
		}
		else if (code.compareTo("BN") == 0) {
			canvases = new int[] {4};
		}
		else if (code.compareTo("BM") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("CC") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("CI") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("CL") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("CS") == 0) {
			canvases = new int[] {1};
		}
		else if (code.compareTo("CB") == 0) {
			canvases = new int[] {1};
		}
		else if (code.compareTo("CD") == 0) {
			canvases = new int[] {1};
		}
		else if (code.compareTo("GI") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("GS") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("HI") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("HP") == 0) {
			canvases = new int[] {2};
		}
		else if (code.compareTo("IH") == 0) {
			canvases = new int[] {2};
		}
		else if (code.compareTo("IC") == 0) {
			canvases = new int[] {1, 4};
		}
		else if (code.compareTo("LI") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("PU") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("MO") == 0) {
			canvases = new int[] {2};
		}
		else if (code.compareTo("EB") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("ET") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("NO") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("MW") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("MA") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("MP") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("OC") == 0) {
			canvases = new int[] {1, 4};
		}
		else if (code.compareTo("Sc") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("HS") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("SR") == 0) {
			canvases = new int[] {4};
		}
		else if (code.compareTo("SS") == 0) {
			canvases = new int[] {4};
		}
		else if (code.compareTo("TR") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("TV") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("Rm") == 0) {
			canvases = new int[] {0};
		}
		else if (code.compareTo("VW") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("VC") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("VH") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("VF") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("VT") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("VI") == 0) {
			canvases = new int[] {3};
		}
		else if (code.compareTo("WF") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("WI") == 0) {
			canvases = new int[] {5};
		}
		else if (code.compareTo("BD") == 0) {
			canvases = new int[] {5};
		}
		
		// Callers get a newly allocated array on every match, so changing it affects no later
		// call.
		return canvases;
	}
}
