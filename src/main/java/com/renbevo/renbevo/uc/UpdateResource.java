/*
 * Downloads game resources over HTTP into a folder on external storage, one file per background
 * thread, sharing all state through static fields. Each public entry point sets fileName, adjusts
 * the progress counters, clears httpGetResourceFinish, then starts a worker that sets the flag
 * back to true once it ends. One worker parses an XML manifest into mMd5Xml as name and MD5 pairs.
 * The other writes a file into the save folder, resuming from curLength through an HTTP Range
 * header.
 */
package com.renbevo.renbevo.uc;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UpdateResource {
	/**
	 * One manifest entry, filled from the name and md5 attributes of a res element.
	 */
	public static class md5Xml {
		public String fileName;
		public String fileMd5;
	}
	
	//服务器原始资源路径
	private static final  String urlPath = "http://cdn1.resources.example:8088/192/"; 
	//手机存储路径
	public static final String savePath = Environment.getExternalStorageDirectory() + "/renbevo";
	/**
	 * Volatile so a polling thread sees the worker's final write; each entry point clears it
	 * before starting its thread.
	 */
	public static volatile boolean httpGetResourceFinish = false;//下载是否完成
	/**
	 * Bytes written so far, which is also the resume offset sent in the Range header.
	 */
	public static int curLength = 0;
	/**
	 * Expected total size: this response's length plus the offset it resumed from, e.g. 4000
	 * remaining after 1000 gives 5000.
	 */
	public static int maxLength = 0;
	public static int retryTimes = 0;
	public static String fileName = "";
	/**
	 * Cleared at the start of each manifest parse, so a failed parse leaves it empty or partly
	 * filled.
	 */
	public static ArrayList<md5Xml> mMd5Xml = new ArrayList<md5Xml>();
	
	
	
	/*
	 * 创建存储目录
	 */
	public static void createAllPath() {
		     // mkdirs also creates missing parents and simply returns false when the folder
		     // already exists.
		     File file = new File(savePath);  
		     file.mkdirs();            //创建文件夹
		     
		     File file1 = new File(savePath + "/fonts");  
		     file1.mkdirs();            //创建文件夹
		     
		     File file2 = new File(savePath + "/skill");  
		     file2.mkdirs();
		     
		     File file3 = new File(savePath + "/goods");  
		     file3.mkdirs();
		     
		     File file4 = new File(savePath + "/effect");  
		     file4.mkdirs();
		     
		     File file5 = new File(savePath + "/fight");  
		     file5.mkdirs();
		     
		     File file6 = new File(savePath + "/head");  
		     file6.mkdirs();
		     
		     File file7 = new File(savePath + "/hero");  
		     file7.mkdirs();
		     
		     File file8 = new File(savePath + "/map");  
		     file8.mkdirs();
		     
		     File file9 = new File(savePath + "/sound");  
		     file9.mkdirs();
		     
		     File file10 = new File(savePath + "/ui");  
		     file10.mkdirs();
    }

	
	
	 /*
	  * 只会下载解析md5.xml文件
	  */
	 private static Runnable mdownMd5XmlRunnable = new Runnable() {  
          
	        public void run() {  
	        	
	        	mMd5Xml.clear();
	        	
	        	DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	        	// 禁止DOCTYPE,防止外部实体注入;解析器不支持时忽略
	        	try {
	        		// Parsers that reject this feature throw, and only the entity-expansion
	        		// setting below then applies.
	        		builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	        	} catch (ParserConfigurationException ignored) {
	        	}
	        	builderFactory.setExpandEntityReferences(false);

	        	try {
					 // location of XML file we are reading
		        	 URL url = new URL(urlPath + fileName);
		        	 InputStream inputStream = url.openStream();
		        	 
		           	 DocumentBuilder builder = builderFactory.newDocumentBuilder();
		           	 Document dom = builder.parse(inputStream);
		           	 
		           	 // Each res element must carry both attributes; a missing one makes
		           	 // getNamedItem return null, and the exception ends the loop with the entries
		           	 // added so far kept.
		           	 NodeList data = (dom.getDocumentElement()).getElementsByTagName("res");
		           	 
		           	 for(int i = 0; i < data.getLength(); i++){
		           		 Node item = data.item(i); //获取该节点
		           		 NamedNodeMap attr = item.getAttributes(); 
		           		 
		           		 md5Xml mx = new md5Xml();
		           		 mx.fileName = attr.getNamedItem("name").getNodeValue();
		           		 mx.fileMd5 = attr.getNamedItem("md5").getNodeValue();
		           		 mMd5Xml.add(mx);
		           	 }
		           	
		           	 inputStream.close();
	        		 
	               	 // Progress reads as 10 of 10 only when the whole manifest parsed.
	               	 curLength = 10;
	               	 maxLength = 10;
	               
	        	}catch(Exception pe){
	        		pe.printStackTrace();
	        	}
	        	
	        	httpGetResourceFinish = true;  
	        }  
	  };  
	
	/*
	 * 从curLength处断点续传下载资源文件
	 */
	 private static Runnable mdownResourceRunnable = new Runnable() {  
          
	        public void run() {  

		       try {
		    	   File resFile = resolveInSavePath(fileName);// 新建文件  
		    	   URL url = new URL(urlPath + fileName);  
			        HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
			       	// Requests everything from curLength on, e.g. "bytes=1000-" after a 1000-byte
			       	// partial download.
			       	conn.setRequestProperty("Range", "bytes=" + curLength + "-"); 
			            
			            // access Downloading file
			       	conn.connect();  
			       	// a server that ignores the range sends the whole file again
			       	if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			       		curLength = 0;
			            
			       	InputStream is = conn.getInputStream();
			       	maxLength = conn.getContentLength() + curLength;
			        // A fresh download removes the old file so bytes beyond the new end are not
			        // kept.
			        if (curLength == 0)
			        	resFile.delete();
			        RandomAccessFile fos = new RandomAccessFile(resFile, "rw");//字节流
					// Writing starts at the resume offset so earlier bytes stay in place.
					fos.seek(curLength);
					byte[] buf = new byte[1024];  
					int numread = 0;  
					while ((numread = is.read(buf)) > 0) { // 循环读取  
						// Counting as data arrives lets a later redownResourceForDisconnect resume
						// exactly where this run stopped.
						curLength += numread;
						fos.write(buf, 0, numread);//写入
					}  
					fos.close();  
				  	is.close();
				  	conn.disconnect();
		        } catch (MalformedURLException e) {  
		            e.printStackTrace();  
		        } catch (IOException e) {  
		            e.printStackTrace();  
		        }
	              
	        	
	        	// Also reached after a caught IOException, so the flag marks the end of an
	        	// attempt, not success.
	        	httpGetResourceFinish = true;  
	        }  
	  };  
	  
	  
	  
	  /*
	   * 资源文件必须位于存储目录之内
	   */
	private static File resolveInSavePath(String name) throws IOException {
		// Both paths are made canonical, resolving "..", and the target must lie strictly below
		// the base: "map/a.png" passes, "../x" is rejected.
		File base = new File(savePath).getCanonicalFile();
		File target = new File(savePath + "/" + name).getCanonicalFile();
		if (!target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Invalid resource path: " + name);
		}
		return target;
	}

	  /*
	   * 断线后从当前位置继续下载
	   */
	public static void redownResourceForDisconnect() {
		// fileName and curLength are left as the last run set them, so the new thread resumes.
		httpGetResourceFinish = false;
		Thread httpThread= new Thread(mdownResourceRunnable); 
		httpThread.start();  
	}
	/*
	 * Http下载资源
	 */
	public static void httpGetResource(String fn) {
		fileName = fn;  
		// Zero makes the worker delete any existing file and download from the start.
		curLength = 0;
		maxLength = 0;  
		
        httpGetResourceFinish = false;  
        Thread httpThread= new Thread(mdownResourceRunnable); 
        httpThread.start();  
	}
	
	/*
	 * 描述：需要解析判断更新哪些文件,比对MD5
	 */
	public static void httpGetMd5Xml(String xml) {
		// An empty argument keeps the previous fileName, so the manifest comes from the last name
		// set.
		if(xml.length() > 0)
			fileName = xml;  
		curLength = 0;
		maxLength = 0;  
		
        httpGetResourceFinish = false;  
        Thread httpThread= new Thread(mdownMd5XmlRunnable); 
        httpThread.start();  
	}

}
