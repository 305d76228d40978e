<%@ page import="java.io.File,com.ralsarel.eweboffice.eWebOfficeServer" trimDirectiveWhitespaces="true" %><%
	/* the server page of the eWebOffice control: saves and loads documents */
	eWebOfficeServer server=new eWebOfficeServer();
	server.SetLicense(System.getProperty("eweboffice.license",""));
	if(server.WebMsgLoad(pageContext)){
		String action=server.WebMsgGetString("action");
		File folder=new File(System.getProperty("eweboffice.documents","target/documents"));
		folder.mkdirs();
		File file=new File(folder,new File(server.WebMsgGetString("filename")).getName());
		boolean saved=false;
		if(action.equals("SaveFile") && server.WebMsgGetStream("document")!=null){
			server.WebMsgSaveFile("document",file.getPath());
			saved=file.isFile();
		}
		server.WebMsgClear();
		if(saved){
			server.WebMsgStatus("TRUE",String.valueOf(file.length()));
		}else if(action.equals("LoadFile") && file.isFile()){
			server.WebMsgSetFile("document",file.getPath());
			server.WebMsgStatus("TRUE","");
		}else{
			server.WebMsgAlert(action.equals("SaveFile") || action.equals("LoadFile") ? "no file "+file.getName() : "unknown action "+action);
			server.WebMsgStatus("FALSE","");
		}
		server.WebMsgSend();
	}
%>