/*
 * Connects to a running ADB server, finds the device with a given serial number and the first
 * debuggable app whose package name contains a given string, then writes that app's view hierarchy
 * as JSON named after the activity. The package, activity, output folder and serial come from five
 * command-line arguments or from fixed defaults, and the adb path comes from LoadConfig. dumpState
 * sends one list request, polls a volatile field that the reply callback fills, then sends one
 * dump request per view root and polls until each has data or one waits too long. The bridge is
 * always torn down in main's finally block.
 */
import com.android.ddmlib.AndroidDebugBridge;
import com.android.ddmlib.Client;
import com.android.ddmlib.ClientData;
import com.android.ddmlib.HandleViewDebug;
import com.android.ddmlib.IDevice;
import com.fasterxml.jackson.databind.ObjectMapper;

import dto.ClientViewState;
import dto.ViewRootState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Main {
    /**
     * Polls about 500 ms at most for the connection (10 tries of 50 ms, sleeping before each
     * check), then as long again for the first device list, and throws if either is still missing.
     */
    public static void waitForInit(AndroidDebugBridge adb) throws Exception {
        int trials = 10;
        while(trials > 0){
            Thread.sleep(50);
            if (adb.isConnected()) {
                break;
            }
            trials--;
        }
        if (!adb.isConnected())
            throw new Exception("Could not connect to ADB server");
        
        trials = 10;
        while(trials > 0){
            Thread.sleep(50);
            if (adb.hasInitialDeviceList()) {
                break;
            }
            trials--;
        }
        if (!adb.hasInitialDeviceList())
            throw new Exception("Couldn't list connected devices");
    }

    private static class ListViewResult {
        /**
         * Volatile because the reply callback sets it on a ddmlib thread while dumpState polls it,
         * and null means no reply yet.
         */
        public volatile List<String> viewRootNames = null;
    }

    private static class DumpViewHierarchyResult {
        public String viewRootName;
        /**
         * Volatile for the same reason; it stays null until the dump reply arrives.
         */
        public volatile byte[] data;
        /**
         * Set when this object is built, just before its request is sent, so each root's
         * two-second limit counts from its own request.
         */
        public long startTime;

        public DumpViewHierarchyResult(String viewRootName) {
            this.viewRootName = viewRootName;
            this.data = null;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Waits up to about 10 s (50 tries of 200 ms); an interrupted sleep is ignored and still uses
     * up a try.
     */
    public static void waitForDeviceInit(IDevice device) throws Exception {
        int trials = 50;
        while ((trials > 0) && !device.hasClients()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
             trials--;

        }
        if (!device.hasClients())
            throw new Exception("Failed to find any clients for device");
    }

    /**
     * Returns the titles and raw dump bytes of every view root, or null if the listing or any
     * root's dump takes longer than two seconds.
     */
    public static ClientViewState dumpState(Client client) throws Exception {
        ClientViewState cvs = new ClientViewState();
        cvs.viewRoots = new ArrayList<>();
        
        ListViewResult result = new ListViewResult();

        HandleViewDebug.ViewDumpHandler handler = new HandleViewDebug.ViewDumpHandler(HandleViewDebug.CHUNK_VULW) {
            @Override
            protected void handleViewDebugResult(ByteBuffer data) {
                List<String> viewRootNames = new ArrayList<>();

                // The reply holds a count, then for each name an int length and that many two-byte
                // chars; one name of 3 chars takes 4 + 4 + 6 = 14 bytes.
                int count = data.getInt();
                for (int i = 0; i != count; i++) {
                    int len = data.getInt();

                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j != len; j++) {
                        char c = data.getChar();
                        sb.append(c);
                    }
                    viewRootNames.add(sb.toString());
                }
                // Assigned only once the whole list is built, so the polling loop never sees a
                // partial list.
                result.viewRootNames = viewRootNames;
            }
        };
        HandleViewDebug.listViewRoots(client, handler);
        // waiting for list of viewRoots; with no reply within the timeout the dump is abandoned with null
        long timeout = 2000;
        long listStart = System.currentTimeMillis();
        while (result.viewRootNames == null) {
            if (System.currentTimeMillis() - listStart > timeout) {
                System.out.println("Timed out when listing view roots");
                return null;
            }
            Thread.sleep(5);
        }
        
        // Timing starts after the listing, so timeTakenToDump covers only the per-root dumps.
        long start = System.currentTimeMillis();
        Map<String, DumpViewHierarchyResult> m = new HashMap<>();
        for (String viewRoot: result.viewRootNames) {
            final DumpViewHierarchyResult res = new DumpViewHierarchyResult(viewRoot);
            HandleViewDebug.dumpViewHierarchy(client, viewRoot, false, true, true, 
                    new HandleViewDebug.ViewDumpHandler(HandleViewDebug.CHUNK_VURT){
                @Override
                protected void handleViewDebugResult(ByteBuffer data) {
                    // Copies every byte left in the buffer, and setting res.data last is what
                    // tells the polling loop this root is done.
                    int remaining = data.remaining();
                    byte[] b = new byte[remaining];
                    data.get(b);
                    res.data = b;
                }
            });
            // Keyed by title, so if two roots share a title the later request replaces the earlier
            // one in the map.
            m.put(viewRoot, res);
        }
        
        boolean wait;
        // Each pass stops at the first root still without data; if that root was requested at
        // t=1000 and it is now t=3001, 2001 > 2000 and the whole dump returns null.
        do {
            long now = System.currentTimeMillis();
            wait = false;
            for (Map.Entry<String, DumpViewHierarchyResult> e: m.entrySet()) {
                DumpViewHierarchyResult res = e.getValue();
                if (res.data != null) {
                    continue;
                }
                if (now - res.startTime > timeout) {
                    System.out.println("Timed out when obtaining view hierarchy for " + res.viewRootName);
                    return null;
                }
                wait = true;
                break;
            }
            
            if (wait) {
                Thread.sleep(5);
            }
        } while (wait);        
        long end = System.currentTimeMillis();
        cvs.timeTakenToDump = end - start;
        
        // Walks the listed order rather than the HashMap, so the JSON lists roots in the order the
        // device reported them.
        for (String title: result.viewRootNames) {
            ViewRootState vrs = new ViewRootState();
            vrs.title = title;
            vrs.data = m.get(title).data;
            cvs.viewRoots.add(vrs);
        }
        
        return cvs;
    }

    public static void main(String[] args) throws Exception {
        // Parse configurations
        String targetDeviceSerialNumber = "emulator-5554";
		LoadConfig.getInstance();
        HashMap<String, String> propConfig= LoadConfig.getConfig_data();
        
		String subjectID = "";
        String state_dump_json_path="";
        
        System.out.println("ARGS:"+args.length);
        String targetClientPackage = "";
		String activityName = "";
        
        // When any argument is given, all five are read, so fewer than five throws an
        // ArrayIndexOutOfBoundsException.
        if(args.length>0){
			System.out.println("subjectID: "+args[0]);
            subjectID=args[0];
            targetClientPackage=args[1];
            activityName=args[2];
            state_dump_json_path=args[3];
            targetDeviceSerialNumber=args[4];
        }
        else{
            targetClientPackage="openfoodfacts.github.scrachx.openfood";
            activityName=".views.MainActivity";
            state_dump_json_path="/home/devuser/OWlRepair/Subjects/";
            targetDeviceSerialNumber="emulator-5554";
        }
        
        System.out.println("folderxxx:"+state_dump_json_path);
        File dumpDir = new File(state_dump_json_path);
        if (!dumpDir.exists()) {
            // A folder that cannot be created stops the run with an exception that carries no
            // message.
            if (!dumpDir.mkdirs()) {
                throw new Exception();
            }
        }
                
        // Must run before createBridge; the finally block below disconnects and terminates it
        // whatever happens.
        AndroidDebugBridge.init(true);
        try {
            AndroidDebugBridge adb = AndroidDebugBridge.createBridge(propConfig.get("adb_path"), false);
            waitForInit(adb);
            
            // Obtain a handle for targetDevice
            IDevice targetDevice = null;
            for (IDevice device: adb.getDevices()) {
                if (device.getSerialNumber().equals(targetDeviceSerialNumber)) {
                    targetDevice = device;
                    break;
                }
            }
            if (targetDevice == null) {
                throw new Exception("Did not find device with serial number " + targetDeviceSerialNumber);
            }
            waitForDeviceInit(targetDevice);
            // The client search loops without sleeping and gives up after 300 ms.
            long timeout=300;
            
            // Obtain a handle for targetClient
            long start = System.currentTimeMillis();
            Client targetClient = null;
            while (targetClient == null && System.currentTimeMillis() - start < timeout) {
                for (Client c: targetDevice.getClients()) {
                    ClientData cd =  c.getClientData();
                    String packageName = cd.getPackageName();
                    // A substring match, so the first client whose package contains the target
                    // string wins, which may be a different app with a longer name.
                    if (packageName != null && packageName.contains(targetClientPackage)) {
                        targetClient = c;
                        break;
                    }
                }
            }
            if (targetClient == null) {
                // Only packages with a known name are listed to help pick a correct target.
                List<String> clients = new ArrayList<>();
                for (Client c: targetDevice.getClients()) {
                    if (c.getClientData().getPackageName() != null) {
                        clients.add(c.getClientData().getPackageName());
                    }
                }
                System.err.println("Available clients: " + clients);
                throw new Exception("Did not find client with package " + targetClientPackage);
            }
			
                System.out.println("Dumping to " + dumpDir + "...");
				// Named after the activity, so each activity gets one file and a new dump of it
				// overwrites the old one.
				String fileName=activityName+".json";
                ObjectMapper objectMapper = new ObjectMapper();
                // Blocks for up to two seconds listing roots and up to two more per root still
                // pending.
                ClientViewState cvs = dumpState(targetClient);
				// A null state means the listing or a root timed out, and then no file is written.
				if (cvs != null) {
                    File f = new File(dumpDir, fileName);
                    objectMapper.writeValue(f, cvs);
                    System.out.println("Wrote " + f);
                }
        } finally {
            AndroidDebugBridge.disconnectBridge();
            AndroidDebugBridge.terminate();
            boolean generateXML=false;
            // generateXML is fixed to false here, so only the message is printed and ConvertToXML
            // is not called.
            if(generateXML){
                ConvertToXML.generateXML(targetClientPackage,activityName);
            }
            else{
                System.out.println("XML generation is disabled");
            }
        }
    }
    
    /**
     * Skips the header line. Each later line holds at least two comma-separated fields, activity
     * then package; shorter lines, such as blank ones, are skipped. A repeated activity keeps its
     * first position but takes the last package. Read errors are printed, and the entries read so
     * far are returned.
     */
    public static LinkedHashMap<String,String> readingActivitiesLists(String readyActivitiesList){
        // A LinkedHashMap keeps activities in the order they first appear in the file.
        LinkedHashMap<String,String> activitiesMapping= new LinkedHashMap<String,String>();
        BufferedReader br = null;
		String line = "";
		String csvSplitBy = ",";
        int i=0;

		try {
            br = new BufferedReader(new FileReader(readyActivitiesList));
			while ((line = br.readLine()) != null) {
				// The first line is skipped even when it is blank or holds data.
				if(i==0){
					i=1;
					continue;
				}
				// A plain comma split with no quote handling, so a quoted field containing a comma
				// is cut in two; columns after the second are ignored.
				String[] activityInfo = line.split(csvSplitBy);
				if(activityInfo.length<2){
					continue;
				}
				
				String activityName=activityInfo[0].trim();
				String appPackage=activityInfo[1].trim();
                activitiesMapping.put(activityName,appPackage);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
        return activitiesMapping;
    }
}
