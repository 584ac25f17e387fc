package br.com.talbenex.safersend.core.type;

/**
 * Plain enum of three report states with no attached data.
 */
public enum ReportStatus {
	
	PROCESSING, CONCLUDED, FAIL;
}
