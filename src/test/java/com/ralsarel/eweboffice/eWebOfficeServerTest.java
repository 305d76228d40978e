package com.ralsarel.eweboffice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.w3c.dom.Element;

class eWebOfficeServerTest
{
	static final String FLAG="ralsaRel.eWebOffice.Msg-------";

	MockHttpServletResponse response=new MockHttpServletResponse();

	/* a message in the layout that WebMsgSend writes */
	static byte[] message(String xml, byte[]... files){
		StringBuilder head=new StringBuilder(FLAG+"00001");
		head.append(String.format("%-5d%-10d", files.length, xml.length()));
		for(byte[] f:files) head.append(String.format("%-10d", f.length));
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		out.writeBytes((head+xml).getBytes(StandardCharsets.US_ASCII));
		for(byte[] f:files) out.writeBytes(f);
		return out.toByteArray();
	}

	/* a message whose XML holds the action and the given entries */
	static byte[] action(String action, String entries, byte[]... files){
		return message("<eweboffice><action>"+b64(action)+"</action>"+entries+"</eweboffice>", files);
	}

	static String b64(String v){
		return Base64.getEncoder().encodeToString(v.getBytes(StandardCharsets.UTF_8));
	}

	boolean load(eWebOfficeServer server, byte[] body){
		MockHttpServletRequest request=new MockHttpServletRequest("POST", "/eweboffice.jsp");
		request.setContent(body);
		return server.WebMsgLoad(new MockPageContext(new MockServletContext(), request, response));
	}

	/* the answer's header, checked against its parts; returns the XML's root */
	Element answer(int fileCount, byte[]... files) throws Exception{
		byte[] data=response.getContentAsByteArray();
		assertEquals(data.length, response.getContentLength());
		String head=new String(data, 0, 50, StandardCharsets.US_ASCII);
		assertEquals(FLAG+"00001", head.substring(0, 35));
		assertEquals(fileCount, Integer.parseInt(head.substring(35, 40).trim()));
		int xmlLength=Integer.parseInt(head.substring(40, 50).trim());
		int loc=50+10*fileCount, tail=loc+xmlLength;
		for(int i=0;i<fileCount;i++){
			assertEquals(files[i].length, Integer.parseInt(new String(data, 50+10*i, 10, StandardCharsets.US_ASCII).trim()));
			assertArrayEquals(files[i], Arrays.copyOfRange(data, tail, tail+files[i].length));
			tail+=files[i].length;
		}
		assertEquals(data.length, tail);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(data, loc, xmlLength)).getDocumentElement();
	}

	static String value(Element root, String tag){
		String text=root.getElementsByTagName(tag).item(0).getTextContent();
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}

	@Test
	void receivesValuesAndFiles(@TempDir Path dir) throws Exception{
		byte[] doc="document bytes".getBytes(), pic={0, 1, 2, -1, -128};
		String xml="<?xml version=\"1.0\" encoding=\"UTF-8\"?><eweboffice><action>"+b64("SaveFile")
				+"</action><document type=\"file\">"+b64("a.doc")+"</document><filename>"+b64("a.doc")
				+"</filename><picture type=\"file\"></picture></eweboffice>";
		eWebOfficeServer server=new eWebOfficeServer();
		assertTrue(load(server, message(xml, doc, pic)));
		assertEquals("SaveFile", server.WebMsgGetString("action"));
		assertEquals("a.doc", server.WebMsgGetString("FileName"));
		assertArrayEquals(doc, server.WebMsgGetStream("Document"));
		assertArrayEquals(pic, server.WebMsgGetStream("picture"));
		assertEquals(doc.length, server.WebMsgGetFileSize("document"));
		assertEquals(pic.length, server.WebMsgGetFileSize("picture"));
		assertEquals(0, server.WebMsgGetFileSize("action"));
		assertEquals("", server.WebMsgGetString("missing"));
		Path saved=dir.resolve("saved.doc");
		server.WebMsgSaveFile("document", saved.toString());
		assertArrayEquals(doc, Files.readAllBytes(saved));
	}

	@Test
	void answersValuesFileAlertAndStatus() throws Exception{
		eWebOfficeServer server=new eWebOfficeServer();
		assertTrue(load(server, action("LoadFile", "")));
		String longValue="a value long enough to be folded over more than one base64 line";
		byte[] file={9, 8, 7, 0, 6};
		server.WebMsgClear();
		server.WebMsgSetString("Reply", "first");
		server.WebMsgSetString("Reply", longValue);
		server.WebMsgSetStream("Document", file);
		server.WebMsgAlert("saved");
		server.WebMsgStatus("TRUE", "done");
		server.WebMsgSend();
		Element root=answer(1, file);
		assertEquals("eweboffice", root.getNodeName());
		assertEquals(longValue, value(root, "reply"));
		assertTrue(root.getElementsByTagName("reply").item(0).getTextContent().contains("\n"), "76-char base64 lines");
		assertEquals(1, root.getElementsByTagName("reply").getLength());
		assertEquals("file", ((Element)root.getElementsByTagName("document").item(0)).getAttribute("type"));
		assertEquals("saved", value(root, "alert"));
		assertEquals("TRUE", value(root, "statuscode"));
		assertEquals("done", value(root, "statusdesc"));

		// the answer loads again as a message: long values are read across their line breaks
		eWebOfficeServer again=new eWebOfficeServer();
		assertTrue(load(again, response.getContentAsByteArray()));
		assertEquals(longValue, again.WebMsgGetString("reply"));
		assertArrayEquals(file, again.WebMsgGetStream("document"));
	}

	@Test
	void answersFileFromDisk(@TempDir Path dir) throws Exception{
		byte[] bytes={1, 2, 3, 4};
		Path path=Files.write(dir.resolve("a.doc"), bytes);
		eWebOfficeServer server=new eWebOfficeServer();
		assertTrue(load(server, action("LoadFile", "")));
		server.WebMsgClear();
		server.WebMsgSetFile("document", path.toString());
		server.WebMsgSetFile("empty", "");
		server.WebMsgSetFile("missing", dir.resolve("none.doc").toString());
		server.WebMsgStatus("TRUE", "");
		server.WebMsgSend();
		Element root=answer(1, bytes);
		assertEquals("file", ((Element)root.getElementsByTagName("document").item(0)).getAttribute("type"));
		assertEquals(0, root.getElementsByTagName("empty").getLength()+root.getElementsByTagName("missing").getLength());
	}

	@Test
	void answersTheLicenceRequest() throws Exception{
		String first="made-up-licence-one:0123456789abcdef", second="made-up-licence-two:fedcba9876543210";
		eWebOfficeServer server=new eWebOfficeServer();
		server.SetLicense(first+";short;"+second);
		assertFalse(load(server, action("GetLicense", "")));
		Element root=answer(0);
		assertEquals("made-up-licence-one:"+server.GetMD5("0123456789abcdef", 16)+";made-up-licence-two:"
				+server.GetMD5("fedcba9876543210", 16), value(root, "license"));
		assertEquals("3", value(root, "dl"));
		assertEquals("TRUE", value(root, "statuscode"));
	}

	@Test
	void refusesBodyWithoutFlagEmptyBodyDtdOrUnsentFile(){
		byte[] body=action("GetLicense", "");
		body[0]='X';
		assertFalse(load(new eWebOfficeServer(), body));
		assertFalse(load(new eWebOfficeServer(), new byte[0]));
		assertFalse(load(new eWebOfficeServer(), message("<!DOCTYPE eweboffice><eweboffice><action>"+b64("LoadFile")+"</action></eweboffice>")));
		// a file entry whose bytes were not sent: its text is no path to read on the server
		assertFalse(load(new eWebOfficeServer(), action("SaveFile", "<document type=\"file\">"+b64("a.doc")+"</document>")));
		assertEquals(0, response.getContentAsByteArray().length);
	}

	static byte[] post(URL url, byte[] body) throws Exception{
		HttpURLConnection http=(HttpURLConnection)url.openConnection();
		http.setDoOutput(true);
		http.getOutputStream().write(body);
		try(InputStream in=http.getInputStream()){
			return in.readAllBytes();
		}
	}

	@Test
	void examplePageSavesAndLoadsInJetty(@TempDir Path dir) throws Exception{
		System.setProperty("eweboffice.documents", dir.toString());
		Server jetty=new Server(0);
		WebAppContext context=new WebAppContext("example", "/");
		context.setAttribute("org.eclipse.jetty.containerInitializers", List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		jetty.setHandler(context);
		jetty.start();
		try{
			URL page=new URL("http://localhost:"+((ServerConnector)jetty.getConnectors()[0]).getLocalPort()+"/eweboffice.jsp");
			byte[] doc="a saved document".getBytes();
			String name="<filename>"+b64("../a.doc")+"</filename>";
			eWebOfficeServer saved=new eWebOfficeServer();
			assertTrue(load(saved, post(page, action("SaveFile", name+"<document type=\"file\"></document>", doc))));
			assertEquals("TRUE", saved.WebMsgGetString("statuscode"));
			assertArrayEquals(doc, Files.readAllBytes(dir.resolve("a.doc")));
			eWebOfficeServer loaded=new eWebOfficeServer();
			assertTrue(load(loaded, post(page, action("LoadFile", name))));
			assertArrayEquals(doc, loaded.WebMsgGetStream("document"));
			eWebOfficeServer unknown=new eWebOfficeServer();
			assertTrue(load(unknown, post(page, action("Delete", ""))));
			assertEquals("FALSE", unknown.WebMsgGetString("statuscode"));
		}finally{
			jetty.stop();
			System.clearProperty("eweboffice.documents");
		}
	}

	@Test
	void md5AtBothLengths(){
		eWebOfficeServer server=new eWebOfficeServer();
		assertEquals("900150983cd24fb0d6963f7d28e17f72", server.GetMD5("abc", 32));
		assertEquals("3cd24fb0d6963f7d", server.GetMD5("abc", 16));
	}
}
