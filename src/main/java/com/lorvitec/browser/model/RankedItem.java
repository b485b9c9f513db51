package com.lorvitec.browser.model;

/** What ScoreComparator sorts. */
public interface RankedItem {
	float getScore();
}
