/*
 * Interface of single-letter methods taking text; one overload of e also takes a Throwable.
 */
package mc.caisses_sociales.framework.util;

public interface Logger {

	void v(String text);

	void i(String text);

	void w(String text);

	void e(String text);

	void e(String someText, Throwable e);

}
