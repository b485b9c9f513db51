/*
 * Sorts RankedItem objects by score, highest first; compare casts both arguments, so any other
 * type throws ClassCastException.
 */
package com.lorvitec.browser;

import com.lorvitec.browser.model.RankedItem;

import java.util.Comparator;

public class ScoreComparator implements Comparator{

	public int compare (Object pObject1, Object pObject2) {
		RankedItem d1 = (RankedItem)pObject1;
		RankedItem d2 = (RankedItem)pObject2;
		return(compareByScore(d1, d2));
	}

	public int compareByScore(RankedItem d1, RankedItem d2) {

		Float score1 = new Float(d1.getScore());
		Float score2 = new Float(d2.getScore());
		
		// The swapped operands reverse the natural order, e.g. 0.9 sorts before 0.4.
		return score2.compareTo(score1);
		
	}
}
