/*
 * Numeric error codes for vote requests: vote missing, already finished, already voted.
 */
package com.melrevik.dontalk2;

public class ErrorCode {
	
	public static final int ERROR_CODE_VOTE_NOT_EXIST = 5000003;
	public static final int ERROR_CODE_VOTE_ALREADY_FINISHED = 5000004;
	public static final int ERROR_CODE_VOTE_ALREADY_VOTED = 5000005;
	

}
