package com.zallador.pg.ui;

import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class PortsConfigRetriever {
	/**
	 * The method puts the port of the primary listener into the pipeline.
	 *
	 * @param pipeline the pipeline
	 */
	public static void getPrimaryPort(IData pipeline)  {
		  //the method fetches the primary port number running the Mediator
		  
		   ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
		   // primaryPort is left out of the pipeline when there is no primary listener.
		   if(primary != null) {
		       int port =primary.getPort();
		       IDataCursor pipelineCursor = pipeline.getCursor();
		       IDataUtil.put(pipelineCursor,"primaryPort", port);
		       pipelineCursor.destroy();
		   
		   }
	}

	/**
	 * Load ports.
	 *
	 * @param pipeline the pipeline
	 */
	public static void loadPorts(IData pipeline) {
        // Nothing is written to the pipeline when the bean is absent.
        PortsUpdater portsUpdater = (PortsUpdater) ConfigUtil.getInstance().getBean("portsUpdater");
        if(portsUpdater != null) {
            PortsInfo portsInfo = portsUpdater.getPortsInfo();
            // Update the ports
            portsInfo.initPorts();
            List<String> allHttpPorts = portsInfo.getAvailableHttpPorts();
    		List<String> allHttpsPorts = portsInfo.getAvailableHttpsPorts();
    		List<String> medHttpPorts = portsInfo.getSelectedHttpPorts();
    		List<String> medHttpsPorts = portsInfo.getSelectedHttpsPorts();      
    		// Available means all ports minus the selected ones. For example, all [5555, 8080]
    		// with selected [5555] gives [8080].
    		List<String> availableHttpPorts = new ArrayList<String>(allHttpPorts);
            availableHttpPorts.removeAll(medHttpPorts);
    	    List<String> availableHttpsPorts = new ArrayList<String>(allHttpsPorts);
            availableHttpsPorts.removeAll(medHttpsPorts);
            
            //write the port string to pipeline        
    		IDataCursor pipelineCursor = pipeline.getCursor();
    		IDataUtil.put(pipelineCursor, "AvailableHttpPorts", toPortDocs(availableHttpPorts));
    		IDataUtil.put(pipelineCursor, "AvailableHttpsPorts", toPortDocs(availableHttpsPorts));
    		IDataUtil.put(pipelineCursor, "SelectedHttpPorts", toPortDocs(medHttpPorts));
    		IDataUtil.put(pipelineCursor, "SelectedHttpsPorts", toPortDocs(medHttpsPorts));
    		pipelineCursor.destroy();
    		
        }
		
	}

	/**
	 * One document with a "port" entry per port, in list order.
	 */
	private static IData[] toPortDocs(List<String> ports) {
		IData[] docs = new IData[ports.size()];
		int i = 0;
		for(String port : ports) {
			docs[i] = IDataFactory.create();
			IDataCursor entryCursor = docs[i].getCursor();
			IDataUtil.put(entryCursor, "port", port);
			entryCursor.destroy();
			i++;
		}
		return docs;
	}
}
