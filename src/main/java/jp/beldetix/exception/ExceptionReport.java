/*
 * Callback that supplies extra text posted as the "report" field.
 */
package jp.beldetix.exception;

public interface ExceptionReport {
	/**
	 * このmakeReportメソッドを利用するとサーバにエラーレポートを送信するときに任意の値を送ることが可能
	 */
	public String makeReport();
}
