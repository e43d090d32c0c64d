/**
 * Opens the support address from the URL-SUPPORT property, or a fixed one when that is absent or
 * "0", then destroys the MIDlet, ignoring any failure.
 */
final class SupportLauncher implements Runnable {
	public final void run() {
		try {
			String url = null;
			if ((url = GloftRF14.instance.getAppProperty("URL-SUPPORT")) == null || url.equals("0")) {
				url = "http://support.example/redir/?from=RF14&op=BFLL&ctg=SUPPORT";
			}
			GloftRF14.instance.platformRequest(url);
			GloftRF14.instance.destroyApp(true);
			GloftRF14.instance = null;
		} catch (Exception e) {
		}
	}
}
