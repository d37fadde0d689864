// Stand-in for the supplier's servers: surefire registers this listener, so they run for the test run.
package servidor;

import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Both calls do nothing when the servers are already in that state.
 */
public class ServidorListener extends RunListener {
	@Override
	public void testRunStarted(Description description) throws Exception {
		Servidor.iniciar();
	}

	@Override
	public void testRunFinished(Result result) {
		Servidor.parar();
	}
}
