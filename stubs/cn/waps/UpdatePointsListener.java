/*
 * Stand-in for the Waps SDK's UpdatePointsListener, which no registry here serves.
 */
package cn.waps;

public interface UpdatePointsListener {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
