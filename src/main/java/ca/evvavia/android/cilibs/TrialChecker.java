/*
 * Trial check whose answers are fixed: never valid, result always zero.
 */
package ca.evvavia.android.cilibs;

public class TrialChecker
{

	public TrialChecker() 
	{
		
	}

	public boolean trialIsValid( ) 
	{ 
		return false;
	}
	
	public int checkTrial()
	{
		int result = 0; 
		return result;
	}

}
