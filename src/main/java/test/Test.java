/*
 * Test acts as both the request source and the action factory that it hands to MSGenServer, and it
 * prints a trace line at each callback so the order of calls shows on the console. main builds one
 * Test, passes it in both roles, then starts the server and waits on it.
 */
package test;

import com.brivavia.ikernel.MSGenServer;
import com.brivavia.ikernel.MSIActionFactory;
import com.brivavia.ikernel.MSIClientAction;
import com.brivavia.ikernel.MSIServer;

public class Test implements MSIActionFactory,MSIServer
{
    public void runInicio() throws Exception
    {
        System.out.println("runInicio de Test");
        System.out.flush();
    }
    public Object getRequest() throws Exception
    {
        System.out.println("getRequest de Test inicio");
        System.out.flush();
        // Each call blocks five seconds and then returns the current time in milliseconds as a
        // decimal string, which TestAc.action later casts back to String.
        Thread.sleep(5000);
        System.out.println("getRequest de Test fin");
        System.out.flush();
        return(Long.toString(System.currentTimeMillis()));
    }
    public void finaliza(Exception e)
    {
        System.out.println("finaliza de Test");
        System.out.flush();
    }
    public MSIClientAction create() throws Exception
    {
        System.out.println("create de Test");
        System.out.flush();
        // Each call returns a new TestAc, so no action state is shared between calls.
        return(new TestAc());
    }
    static public void main(String args[])
    {
	    try{
		    Test			t=new Test();
            System.out.println("creado Test");
            System.out.flush();
		    MSGenServer server=new MSGenServer(2,5,t,t,"TestWorker",null);
            System.out.println("creado Server");
            System.out.flush();
		    server.start();
                    System.out.println("iniciado server");
                    System.out.flush();
                    // The server and its workers are daemon threads: main waits on it to keep serving.
                    server.join();
	    }
	    catch(Exception ex){ex.printStackTrace();}
    }
}
