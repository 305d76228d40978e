/*
 * Reads and writes a framed message carried in an HTTP body: a 30-character marker, fixed-width
 * decimal fields for the file count, XML length and each file size, then an XML document followed
 * by the raw file bytes. WebMsgLoad parses the request into the DOM held in doc and the streams
 * table. The WebMsgGet* methods read from them, the WebMsgSet* methods edit them, and WebMsgSend
 * writes both back to the response in the same layout. Values are stored Base64-encoded as the
 * text of lowercase children of the root, and a type="file" attribute marks entries whose bytes
 * sit in streams under the same element name. WebMsgLoad must run first, because it sets
 * m_response and the parsed doc that the other methods use.
 */
package com.ralsarel.eweboffice;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class eWebOfficeServer
{
	/* --------- 内部变量 -------- */
	protected HttpServletRequest  		m_request;			//请求
	protected HttpServletResponse  		m_response; 		//响应
	protected ServletContext       		m_application;		//全局应用程序对象
	protected PageContext   	   		m_pagecontext;      //JSP隐含对象

	/**
	 * Message DOM; every helper acts on the first element with the given tag below its root.
	 */
	private Document doc=null;
	/**
	 * Maps lowercase element names to payload bytes; WebMsgSend needs an entry here for every root
	 * child marked type="file".
	 */
	private Hashtable streams= new Hashtable();
	
	private String licenseKey="";
	
    public eWebOfficeServer()
    {
        try{
        	DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
        	// newDocument yields a document with no root element, so the helpers have a root to
        	// work on only after WebMsgLoad parses a message or WebMsgClear runs.
        	doc=factory.newDocumentBuilder().newDocument();
        	streams.clear();
        	licenseKey="";
        }catch(Exception e){
        	
        }
    }
    
    public void SetLicense(String v)
    {
    	licenseKey=v;
    }

	/**
	 * Returns true only for a well-formed message whose file entries all have bytes and whose
	 * action is not GetLicense; any exception also gives false.
	 */
	public boolean WebMsgLoad(PageContext pagecontext)
	{
		try{
			m_pagecontext=pagecontext;
            m_application=pagecontext.getServletContext();
            m_request   =(HttpServletRequest)pagecontext.getRequest();
            m_response  =(HttpServletResponse)pagecontext.getResponse();
			pagecontext.getSession(); 
			
			DataInputStream in=new DataInputStream(m_request.getInputStream());
			byte[] data=new byte[m_request.getContentLength()];
			int readBytes = 0;
			while(readBytes < m_request.getContentLength()){
			    readBytes += in.read(data, readBytes , m_request.getContentLength() - readBytes);
			}
			
			if(data.length>0){
				// Body layout: bytes 0-29 hold the marker, 30-34 are skipped, 35-39 hold the file
				// count, 40-49 the XML length, and from 50 one 10-byte size per file. With two
				// files the sizes sit at 50 and 60 and the XML starts at 70.
				String msgflag=bytesToString(data,0,30);
				if (!msgflag.equals("ralsaRel.eWebOffice.Msg-------")){
					return false;
				}else{
					// trim strips the space padding that padRight adds when sending.
					int fileCount=Integer.valueOf(bytesToString(data,35,5).trim()).intValue();
					int xmllength=Integer.valueOf(bytesToString(data,40,10).trim()).intValue();
	
					int loc=50;
					int[] fileSizes=new int[fileCount];
					for(int i=0;i<fileCount;i++){
						fileSizes[i]=Integer.valueOf(bytesToString(data,loc,10).trim()).intValue();
						loc+=10;
					}
					
					String xml=bytesToString(data,loc,xmllength);
					loc+=xmllength;
				
					DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);	//the message has no DTD: no entity is read
			        doc=factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
					
			        for(int i=0;i<fileCount;i++){
			        	// The (i+1)-th root child marked type="file" names the i-th byte block, so
			        	// payloads are matched to entries by document order.
			        	String filename=getNodeNameByType("file",i+1);
			        	byte[] myStream=new byte[fileSizes[i]];
			        	System.arraycopy(data, loc, myStream, 0, fileSizes[i]);		
			        	streams.put(filename,myStream);
						loc+=fileSizes[i];
			        }
			        NodeList fileNodes=doc.getElementsByTagName("*");                                   //every file entry comes with its bytes
			        for(int i=0;i<fileNodes.getLength();i++)
			        	if(((Element)fileNodes.item(i)).getAttribute("type").equals("file") && !streams.containsKey(fileNodes.item(i).getNodeName()))
			        		return false;
			        
			        // Read through WebMsgGetString, so the value is Base64-decoded from the
			        // element named action.
			        String action =WebMsgGetString("action");
			        // A license request is answered here by writing a reply, and false is then
			        // returned.
			        if (action.equals("GetLicense")){                           
						this.WebMsgClear();                                                         //取消数据精灵对象中的数据
						this.WebMsgSetString("License",this.buildLicense());
						this.WebMsgSetString("DL","3");                                               //文档状态
						this.WebMsgStatus("TRUE","");                                         //设置当前状态
						this.WebMsgSend();                                                          //发送数据
						return false;
					}else{
						return true;
					}
				}
			}else{
				return false;
			}
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * The key is lowercased. A non-empty value is MIME Base64-encoded, and String.valueOf turns a
	 * null value into the text "null". Setting a string drops any stored stream and the type
	 * attribute, so the entry stops being a file. Only the first matching element is updated; if
	 * there is none, a new root child is appended.
	 */
	public void WebMsgSetString(String s_Key, String s_Value){
		String key=s_Key==null?"":s_Key.toLowerCase();
		String value=String.valueOf(s_Value);
		value=value.equals("") ? "" : Base64.getMimeEncoder().encodeToString(value.getBytes());
		if(streams.containsKey(key))
			streams.remove(key);
		
		NodeList nodes=getNodeListByTagName(key);
		if(nodes!=null && nodes.getLength()>0){
			setElementText(key,value);
			removeElementAttribute(key,"type");
		}else{
			this.addNode(key,value);
		}
	}

	/**
	 * Loads the file at path s_Value. Nothing changes if the key or path is empty or the read
	 * fails; otherwise the path becomes the element text and the bytes go into streams.
	 */
	public void WebMsgSetFile(String s_Key, String s_Value){
		s_Key=s_Key.toLowerCase();
		String filename=String.valueOf(s_Value);
		if(s_Key.equals(""))
			return;
		if(filename.equals(""))
			return;
		byte[] myStream=this.readFile(filename);
		if(myStream==null)
			return;
		
		this.WebMsgSetString(s_Key,filename);
		// Set after WebMsgSetString, because that call removes the type attribute.
		setElementAttribute(s_Key,"type","file");
		
		streams.put(s_Key,myStream);
	}

	/**
	 * A null value removes both the element and its stream; otherwise the element gets empty text
	 * and is marked as a file that holds the given bytes.
	 */
	public void WebMsgSetStream(String s_Key, byte[] s_value){
		s_Key=s_Key.toLowerCase();
		if(streams.containsKey(s_Key))
			streams.remove(s_Key);
		
		if(s_value==null){
			removeElement(s_Key);
			return;
		}
			
		this.WebMsgSetString(s_Key,"");
		setElementAttribute(s_Key,"type","file");
		
		streams.put(s_Key,s_value);
	}

	/**
	 * A missing element yields an empty string.
	 */
	public String WebMsgGetString(String s_key){
		return decode(getElementText(s_key));
	}

	/**
	 * Looks in streams first. Otherwise, when the element is marked as a file, its decoded text is
	 * used as a path and that file is read from disk. In every other case the result is null.
	 */
	public byte[] WebMsgGetStream(String s_key){
		s_key=s_key.toLowerCase();
		if(streams.containsKey(s_key))
			return (byte[])streams.get(s_key);
		
		String type=getElementAttribute(s_key,"type");
		if(type.equals("file")){
			String filename=getElementText(s_key);
			filename=decode(filename);
			byte[] myStream=readFile(filename);
			return myStream;
		}
		return null;
	}

	public int WebMsgGetFileSize(String s_key){
		s_key=s_key.toLowerCase();
		if(streams.containsKey(s_key))
			return ((byte[])streams.get(s_key)).length;
		
		// the size is only known for loaded streams
		return 0;
	}

	/**
	 * Stored as the elements statuscode and statusdesc, since keys are lowercased.
	 */
	public void WebMsgStatus(String s_StatusCode, String s_StatusDesc){
		this.WebMsgSetString("StatusCode",s_StatusCode);
		this.WebMsgSetString("StatusDesc",s_StatusDesc);
	}

	public void WebMsgAlert(String s_Msg){
		this.WebMsgSetString("Alert",s_Msg);
	}

	public void WebMsgSend(){
		DOMSource domSource = new DOMSource(doc);
		StringWriter writer = new StringWriter();
		try{
			OutputStream out=m_response.getOutputStream();
			// Names and sizes are gathered in document order through getNodeNameByType, so header
			// sizes and appended bytes line up, mirroring WebMsgLoad.
			int fileCount=countFileNodes();
			int[] fileSizes=new int[fileCount];
			String[] fileNames=new String[fileCount];

			if (fileCount>0){
				for(int i=0;i<fileCount;i++){
					fileNames[i]=getNodeNameByType("file",i+1);
					// Needs a streams entry for every file-marked child.
					fileSizes[i]=((byte[])streams.get(fileNames[i])).length;
				}
			}

			Transformer transformer=TransformerFactory.newInstance().newTransformer();
			transformer.transform(domSource, new StreamResult(writer));
			String xml=writer.getBuffer().toString();
	
			int xmllength=xml.length();
			// The marker plus five characters that fill bytes 30-34, which the reader skips.
			String msg="ralsaRel.eWebOffice.Msg-------00001";
			msg+=padRight(String.valueOf(fileCount),5);
			msg+=padRight(String.valueOf(xmllength),10);
			for(int i=0;i<fileCount;i++)
				msg+=padRight(String.valueOf(fileSizes[i]),10);
			
			msg+=xml;
			byte[] datas=msg.getBytes();

			// Appends each payload in header order, copying the whole buffer built so far each
			// time.
			for(int i=0;i<fileCount;i++){
				byte[] temp=(byte[])streams.get(fileNames[i]);
				byte[] tmp=new byte[datas.length+temp.length];
				System.arraycopy(datas, 0, tmp, 0, datas.length);
				System.arraycopy(temp, 0, tmp, datas.length, temp.length);
				datas=tmp;
			}
			m_response.setContentLength(datas.length);
			out.write(datas);
			out.flush();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces doc with an empty eweboffice root. streams is kept, but WebMsgSend only sends
	 * entries for children marked type="file", so old payloads are not sent unless re-marked.
	 */
	public void WebMsgClear(){
		try{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			doc=factory.newDocumentBuilder().parse(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8' standalone='yes'?><eweboffice></eweboffice>".getBytes()));
		}catch(Exception e){

		}
	}

	/**
	 * Nothing is written when the path is null or no bytes are found.
	 */
	public void WebMsgSaveFile(String s_Key, String s_File){
		byte[] datas=this.WebMsgGetStream(s_Key);
		if(s_File!=null && datas!=null){
			try{
				FileOutputStream out=new FileOutputStream(s_File);
				out.write(datas);
				out.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the lowercase hex MD5 digest of the default-charset bytes of s. When len is 16 it
	 * returns the 16 characters at indexes 8-23, otherwise all 32.
	 */
	public String GetMD5(String s, int len) { 
	    try {
	 
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        // Create Hex String
	        StringBuffer hexString = new StringBuffer("");
	        
	        for (int i=0; i<messageDigest.length; i++) {
	        	int v=messageDigest[i];
	        	// Maps the signed byte to 0-255 and pads single digits, so 10 becomes "0a".
	        	if(v<0) v+=256;
	        	if(v<16) hexString.append("0");
	            hexString.append(Integer.toHexString(v));
	        }
	        if(len==16)
	        	return hexString.toString().substring(8, 24);
	        else
	        	return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return("");
        }
    }

	/**
	 * Counts only direct children of the root, unlike the check in WebMsgLoad, which scans all
	 * elements.
	 */
	private int countFileNodes(){
		int result=0;
		NodeList list=doc.getDocumentElement().getChildNodes();
		if (list!=null && list.getLength()>0){
			for(int i=0;i<list.getLength();i++){
				Element n=(Element)list.item(i);
				String fileflag=n.getAttribute("type");
				if(fileflag.equals("file")) result+=1;
			}
		}
		return result;
	}

	/**
	 * Text that is not valid Base64 yields an empty string.
	 */
	private static String decode(String value){
		String text=String.valueOf(value);
		try 
		{ 			
			if (text=="")
				return("");
			Base64.Decoder decoder = Base64.getMimeDecoder(); 
			return(new String(decoder.decode(text))); 
		} 
		catch (IllegalArgumentException e) 
		{ 
			return("");
		}
	}

	private boolean setElementAttribute(String tagname,String attr_name,String attr_value){
		try{
			tagname=(tagname==null) ? "" : tagname.toLowerCase();
			attr_name=(attr_name==null) ? "" : attr_name.toLowerCase();
			// The value is lowercased too; "file" is unaffected. If no element matches, nothing
			// changes and true is still returned.
			attr_value=(attr_value==null) ? "" : attr_value.toLowerCase();

			Element node=(Element)doc.getDocumentElement().getElementsByTagName(tagname).item(0);
			if (node!=null)
				node.setAttribute(attr_name,attr_value);
		}catch(Exception e){
			return(false);
		}
		return(true);
	}

	private boolean setElementText(String tagname,String tag_text){
		try{
			tagname=tagname==null ? "" : tagname.toLowerCase();
			tag_text=tag_text==null ? "" : tag_text;

			NodeList all_node_list=doc.getDocumentElement().getElementsByTagName(tagname);
			if (all_node_list!=null && all_node_list.getLength()>0)
			{
				Node oneNode=all_node_list.item(0);
				oneNode.setTextContent(tag_text);
			}
		}catch(Exception e){
			return(false);
		}
		return(true);
	}

	private boolean removeElementAttribute(String tagname,String attr_name){
		try{
			tagname=tagname==null ? "" : tagname.toLowerCase();
			attr_name=attr_name==null ? "" : attr_name.toLowerCase();

			NodeList all_node_list=doc.getDocumentElement().getElementsByTagName(tagname);
			if (all_node_list!=null && all_node_list.getLength()>0)
			{
				Element oneNode=(Element)all_node_list.item(0);
				oneNode.removeAttribute(attr_name);
			}
		}catch(Exception e){
			return(false);
		}
		return(true);
	}

	private boolean removeElement(String tagname){
		try{
			tagname=tagname==null ? "" : tagname.toLowerCase();

			NodeList all_node_list=doc.getDocumentElement().getElementsByTagName(tagname);
			if (all_node_list!=null && all_node_list.getLength()>0){
				Node oneNode=all_node_list.item(0);
				oneNode.getParentNode().removeChild(oneNode);
			}
		}catch(Exception e){
			return(false);
		}
		return(true);
	}

	/**
	 * Returns "" when the element or the attribute is absent.
	 */
	private String getElementAttribute(String tagname,String attr_name){
		String attr_value="";
		try{
			tagname=tagname==null ? "" : tagname.toLowerCase();
			attr_name=attr_name==null ? "" : attr_name.toLowerCase();

			NodeList all_node_list=doc.getDocumentElement().getElementsByTagName(tagname);
			if (all_node_list!=null && all_node_list.getLength()>0){
				Element oneNode=(Element)all_node_list.item(0);
				attr_value=oneNode.getAttribute(attr_name);
			}
		}catch(Exception e){
			attr_value="";
		}
		return(attr_value);
	}

	private String getElementText(String tagname){
		String text="";
		if (tagname=="")
			return(text);

		tagname=tagname.toLowerCase();
		NodeList all_node_list=doc.getDocumentElement().getElementsByTagName(tagname);
		if (all_node_list!=null && all_node_list.getLength()>0){
			// Only the value of the element's first child node is returned.
			if (all_node_list.item(0).getFirstChild()!=null)
				text=all_node_list.item(0).getFirstChild().getNodeValue();
		}
		return(text);
	}

	/**
	 * Walks the root's children and counts those whose type matches, returning the name when the
	 * count reaches position. With children a(file), b, c(file) and position 2, the count is 1 at
	 * a, stays 1 at b and reaches 2 at c, so "c" is returned. Fewer matches yield "".
	 */
	private String getNodeNameByType(String typeFlag,int position){
		String result="";
		NodeList fileNode_list=doc.getDocumentElement().getChildNodes();
		if(fileNode_list!=null && fileNode_list.getLength()>0){
			int num=0;
			Element fnode=null;
			for (int i=0;i<fileNode_list.getLength();i++){
				fnode=(Element)fileNode_list.item(i);
				String type=fnode.getAttribute("type");
				if(type.equals(typeFlag))
					num+=1;
				if(position==num)
					return(fnode.getNodeName());
			}
		}
		return(result);
	}

	/**
	 * Returns null for an empty name or on any error; the whole file length is requested in a
	 * single read call.
	 */
	private static byte[] readFile(String fname)
	{
		if(fname.equals("")) return null;
		try {
			File tmp = new File(fname);
			byte b[] = new byte[(int) tmp.length()];
			FileInputStream in = new FileInputStream(fname);
			in.read(b, 0, b.length);
			in.close();
			return b;
		}catch (Exception e){
			return null;
		}
	}

	/**
	 * Appends spaces up to length and leaves longer values as they are, so ("12",5) gives "12   ".
	 */
	private static String padRight(String value, int length)
	{
		int i=1;
		length=length-value.length();
		while(i<=length){
			value+=" ";
			i++;
		}
		return(value);
	}
	private static String bytesToString(byte[] data,int str_position,int str_length)
	{
		String result="";
		// Returns "" for an out-of-range slice, so a body shorter than 30 bytes fails the marker
		// check.
		if ((data==null)||((data.length<(str_position+str_length)))||(str_position<0))
			return(result);

		byte[] Bytes=new byte[str_length];
		System.arraycopy(data,str_position,Bytes,0,str_length);
		result=new String(Bytes);
		return(result);
	}
	
	/**
	 * For each semicolon-separated entry longer than 16 characters, keeps the prefix and replaces
	 * the last 16 characters with the 16-character MD5 of them; shorter entries are dropped. A
	 * 20-character entry keeps 4 characters plus 16 hex characters.
	 */
	private String buildLicense(){
		String result="";
		String[] strLicense=licenseKey.split(";");
		for(int i=0;i<strLicense.length;i++){
			String tmpLic=strLicense[i];
			int tmpLicLen=tmpLic.length();
			if (tmpLicLen>16){
				if (!result.equals("")) result+=";";
				result+=tmpLic.substring(0,tmpLic.length()-16)+GetMD5(tmpLic.substring(tmpLic.length()-16),16);
			}
		}
		return result;
	}
	
	/**
	 * Appends the element as the last child of the root, with one text node.
	 */
	private void addNode(String nodename,String nodevalue){
		nodename=nodename==null ? "" : nodename.toLowerCase();
		nodevalue=nodevalue==null ? "" : nodevalue;
		Node element=doc.createElement(nodename);
		Node text=doc.createTextNode(nodevalue);
		element.appendChild(text);
		doc.getDocumentElement().appendChild(element);
	}
	
	 /**
	  * Returns null for an empty name, which WebMsgSetString treats as not found.
	  */
	 private NodeList	getNodeListByTagName(String tagname){
		tagname=tagname==null ? "" : tagname.toLowerCase();
		if(!tagname.equals("")){
			return doc.getDocumentElement().getElementsByTagName(tagname);
		}else
			return null;
	}
}
