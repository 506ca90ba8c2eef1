import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class parseXML {
    public static void main(String[] args) {

        LoadConfig.getInstance();
        
	
        String state_dump_json_path="";
        String state_dump_xml_path="";
        
        System.out.println("ARGS:"+args.length);
        String targetClientPackage = "";
        
        // The arguments are package, JSON input path and XML output path; with none given, all
        // three stay empty.
        if(args.length>0){
			System.out.println("subjectID: "+args[0]);
            targetClientPackage=args[0];
            state_dump_json_path=args[1];
            state_dump_xml_path=args[2];
        }
        
        try {
            ConvertToXML2.generateXML(targetClientPackage,state_dump_json_path,state_dump_xml_path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    /**
     * Skips the header and rows of fewer than three columns, and compares the first column without
     * regard to case. Returns the apk and activity from the first match, or null when nothing
     * matches or the file can't be read.
     */
    public static String[] readSubjectsCSV(String fileName, String id){
		String line = "";
		String csvSplitBy = ",";
        int i=0;
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			while ((line = br.readLine()) != null) {
				if(i==0){
					i=1;
					continue;
				}
				String[] subject = line.split(csvSplitBy);
				if(subject.length<3){
					continue;
				}
				
				String subjectID=subject[0].trim();
				String apkName=subject[1].trim();
				String activityName=subject[2].trim();
				if(id.equalsIgnoreCase(subjectID)){
					return new String[]{apkName,activityName};
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return null;
    }
}
