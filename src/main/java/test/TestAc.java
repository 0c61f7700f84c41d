/*
 * TestAc is a client action that only prints a trace line for each callback it receives and keeps
 * no state.
 */
package test;

import com.brivavia.ikernel.MSGenServer;
import com.brivavia.ikernel.MSIClientAction;

public class TestAc implements MSIClientAction
{
	public TestAc()
	{
	}
	public void action(Object client)
	{
            // The cast requires the client to be a String, as Test.getRequest returns; any other
            // type throws ClassCastException.
            System.out.println("action de TestAc "+(String)client);
            System.out.flush();
	}
	public void starting(MSGenServer server,MSGenServer.MSClient entorno) throws Exception
	{
            System.out.println("starting de TestAc");
            System.out.flush();
	}
	public void ending()
	{
            System.out.println("ending de TestAc");
            System.out.flush();
	}
	public void ready()
	{
            System.out.println("ready de TestAc");
            System.out.flush();
	}
}
