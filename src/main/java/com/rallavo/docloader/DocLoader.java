/*
 * Extracts text and metadata from files through Tika's AutoDetectParser, with a direct byte decode
 * for plain and extensionless files. loadfile picks the path from the extension and
 * RProps.isRawinput(). parsetext guesses the charset and decodes the bytes into the shared
 * document field. handledocument runs process_text and retries as UTF-8 plain text when nothing
 * comes out. loadfile is synchronized because document and encodingname are instance state that
 * each call overwrites and getDocument reads afterwards.
 */
package com.rallavo.docloader;

import com.rallavo.rtp.DetectEncoding.DetectEncoding;
import com.rosoka.RosokaProperties.RProps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.FileDataSource;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DocLoader {
  /**
   * Text of the most recent loadfile call; set by parsetext or handledocument.
   */
  private CharBuffer document;
  private final ContentHandler handler;
  private final AutoDetectParser parser;
  private final Metadata metadata;
  private final String encoding= "UTF-8";
  /**
   * Name of the charset last guessed by parsetext; loadfile also reports it as the content type of
   * directly decoded files.
   */
  private String encodingname = "UTF-8";

  public CharBuffer getDocument() {
      return document;
  }
  /**
   * Content types for which empty extracted text is expected, so handledocument blanks document
   * instead of falling back to a byte decode.
   */
  static private final HashSet<String> SKIPTEXT = new HashSet<String>();
  static {
    SKIPTEXT.add("image/jpeg");
    SKIPTEXT.add("image/png");
    SKIPTEXT.add("image/gif");
    SKIPTEXT.add("image/vnd.microsoft.icon");
    SKIPTEXT.add("audio/mpeg"); 
  }
  public DocLoader() throws Exception {  

    this.handler = new BodyContentHandler();
    this.parser = new AutoDetectParser();
    this.metadata = new Metadata();
  }

  /**
   * Uses the shared handler and metadata fields, so their contents build up across calls.
   */
  public void parse(InputStream is) throws IOException, SAXException, TikaException {
    parser.parse(is, handler, metadata);
  }

  public Metadata process_metadata(String filename ) throws Exception, TikaException {
	File pfile = new File(filename);
	InputStream ins = new FileInputStream(pfile);
	      Metadata md = new Metadata();
		      // DefaultHandler discards all text, so only the metadata is filled in.
		      ContentHandler ch = new DefaultHandler();
		      try {
		      parser.parse(ins, ch , md);
		      return md;
		      } catch (TikaException tex) {
		    	  throw (tex);
		      } finally {
		    	  ins.close();
		      }
  }
  public Metadata process_text(String filename, OutputStream output, String ctype, String cencoding ) throws Exception {
    File pfile = new File(filename);
    try (InputStream ins = new FileInputStream(pfile)) {
      Metadata lmetadata = new Metadata();
      // The writer always encodes UTF-8, which matches the baos.toString("UTF-8") calls in
      // handledocument.
      ContentHandler lhandler = new BodyContentHandler(getOutputWriter(output,"UTF-8"));
      // The optional type and encoding hints steer Tika's detection; null leaves detection fully
      // automatic.
      if (ctype != null)
    	  lmetadata.set(Metadata.CONTENT_TYPE, ctype);
      if (cencoding != null)
    	  lmetadata.set(Metadata.CONTENT_ENCODING, cencoding);
      parser.parse(ins, lhandler, lmetadata);
      return lmetadata;
    }
  }


  private Writer getOutputWriter(OutputStream output, String encoding)
          throws UnsupportedEncodingException {
      // Callers here always pass "UTF-8"; the platform default is only used for a null encoding.
      if (encoding != null) {
          return new OutputStreamWriter(output, encoding);
      } else if (System.getProperty("os.name").toLowerCase()
              .startsWith("mac os x")) {
          // Use UTF-8 as the default encoding on Mac OS X
          return new OutputStreamWriter(output, "UTF-8");
      } else {
          return new OutputStreamWriter(output);
      }
  }

  
  public static void main(String[] args) throws Exception {
	  
    DocLoader dl = new DocLoader();
    // With an argument, only that file is printed; otherwise a fixed list of sample paths is run.
    if ( args.length > 0 ) {
      dl.printfile( args[0] );
      return;
    }

    String filename = "../TestSamples/Rosoka Product Suite User Manual v.1.docx";
    dl.printfile( filename );
    
    filename = "/Users/jdoe/aadmits3.txt";
    dl.printfile(filename);
    
    filename = "../TestSamples/sample.xml";
    dl.printfile(filename);
    
    filename = "../TestSamples/11_Turkish_Sample.txt";
    dl.printfile(filename);


  }

  public void printfile(String filename) throws Exception  {
	  
	  ByteArrayOutputStream baos = new ByteArrayOutputStream();
	Metadata meta = process_text(filename, baos, null, null);
	
	// An empty first pass is retried as UTF-8 plain text, which writes into the same empty buffer.
	if (baos.size() < 1 ) {
		meta = process_text(filename, baos, "text/plain", "UTF-8");
	}
    System.out.println(meta.toString());
    System.out.println("**************************************************");
    System.out.print(baos.toString());

}

    public Metadata loadfileold(String filename, ByteArrayOutputStream baos ) throws Exception  {
  	  File pfile = new File(filename);
    Metadata filemetadata = process_text(filename, baos, null, null);
  	// Empty output from an empty file is accepted; only a non-empty file gets the retry and the
  	// warning.
  	if (baos.size() < 1 && pfile.length() > 0) {
  		filemetadata  = process_text(filename, baos, "text/plain", "UTF-8");
  		if (baos.size() < 1 && pfile.length() > 0) {
  			Logger.getLogger(DocLoader.class.getName()).log(Level.WARNING, "Unable to find content in: {0}", filename);
  		}
  	}
  	return filemetadata;

  }
  
    
    public synchronized Metadata loadfile(String filename ) throws Exception  {
    		final String fileextension =  getExtension(filename).toLowerCase();
    		Metadata filemetadata = null;
    		// A document left from an earlier call must not stand in for this file's direct decode.
    		document = null;
    		// Raw input, no extension, or .txt goes through the direct decode first; every other
    		// extension is left to Tika.
    		if (RProps.isRawinput() || fileextension.isEmpty() || fileextension.equals("txt") ) {
    			parsetext(fileextension,filename);
       
    			// For text under five characters, only Tika metadata is gathered and the decoded
    			// document is kept.
    			if (document.length() >= 5) {
                        String xmlcheck = document.subSequence(0,5).toString();
                        // Rewinding leaves the buffer at position 0, so length() still spans the
                        // whole text for callers.
                        document.rewind();
                        // An XML prolog sets the type to application/xml, whatever charset was
                        // detected.
                        if (xmlcheck.equals("<?xml")) {
                                filemetadata = new Metadata();
                                filemetadata.add(Metadata.CONTENT_LENGTH,Integer.toString(document.length()));
                                filemetadata.add(Metadata.CONTENT_TYPE, "application/xml");
                                File file = new File(filename);
                                filemetadata.add(Metadata.RESOURCE_NAME_KEY,file.getName());
                        } else {
    				   // Raw or .txt input keeps the decoded text. An extensionless file also gets
    				   // full Tika extraction, which replaces document when it finds text.
    				   if (RProps.isRawinput() || fileextension.equals("txt") ) {
    							filemetadata = new Metadata();
    							filemetadata.add(Metadata.CONTENT_LENGTH,Integer.toString(document.length()));
    							filemetadata.add(Metadata.CONTENT_TYPE, encodingname);
    							File file = new File(filename);
    							filemetadata.add(Metadata.RESOURCE_NAME_KEY,file.getName());
    				   } else {
    							try {
    								 filemetadata = process_metadata(filename);
    								 filemetadata = handledocument(filename, filemetadata, fileextension);
    							} catch (TikaException tex) {
    								// When Tika rejects the file, the direct decode stays as
    								// document with metadata built by hand.
    								filemetadata = new Metadata();
    								filemetadata.add(Metadata.CONTENT_LENGTH,Integer.toString(document.length()));
    								filemetadata.add(Metadata.CONTENT_TYPE, encodingname);
    								File file = new File(filename);
    								filemetadata.add(Metadata.RESOURCE_NAME_KEY,file.getName());
    								  }
    							}
                        }				
    		} else {
                    	filemetadata = process_metadata(filename);
    		}
       } else {
       	 // filemetadata is still null here; handledocument builds its own.
       	 filemetadata = handledocument(filename, filemetadata, fileextension );
       }
    		return filemetadata;
    }
    
	private Metadata handledocument(String filename, Metadata filemetadata, final String fileextension )
			throws Exception {
		  File pfile = new File(filename);
		      ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String ct = null; 
		// Extensions starting with "htm" force HTML parsing rather than relying on detection.
		if (fileextension.startsWith("htm"))
			ct = "text/html";
		filemetadata  = process_text(filename, baos, ct, null);
		// Empty output only counts as failure for a non-empty file; an empty file takes the UTF-8
		// branch with an empty buffer.
		if (baos.size() < 1 && pfile.length() > 0) {
			filemetadata  = process_text(filename, baos, "text/plain", "UTF-8");
			if (baos.size() < 1 && pfile.length() > 0) {
				String contenttype = filemetadata.get(Metadata.CONTENT_TYPE);
				if (SKIPTEXT.contains(contenttype)) {
				   document = CharBuffer.wrap(""); // Blank out 
				} else {
					Logger.getLogger(DocLoader.class.getName()).log(Level.WARNING, "Tika Error:: Unable to find content in non image file: {0} -- proceeding to parse as binary text", filename);
					// Last ditch effort: try parsing it directly as text
					if (document == null) {
						parsetext(fileextension, filename);
					}
				}
			} else {
				document = CharBuffer.wrap(baos.toString("UTF-8"));
			}
		} else {
			document = CharBuffer.wrap(baos.toString("UTF-8"));
		}
		return filemetadata;
	}

    public void parsetext(final String fileextension, String filename) throws IOException {
                                FileDataSource fds = new FileDataSource(filename);
                                try (FileInputStream fis = (FileInputStream) fds.getInputStream();                              
                                                FileChannel fc = fis.getChannel();) {
                                        // The buffer is sized to the whole file, so the entire
                                        // file is read into memory at once.
                                        ByteBuffer bbuf = ByteBuffer.allocate((int)fc.size());
                                        fc.read(bbuf);
                                        bbuf.rewind();
                                        String encodingnamelocal = DetectEncoding.guessEncoding(bbuf);
                                        // Decoding starts after DetectEncoding.BOMlength bytes, so
                                        // those leading bytes never reach the text.
                                        bbuf.position(DetectEncoding.BOMlength);
                                        document = Charset.forName(encodingnamelocal).decode(bbuf);
                                        // encodingname changes only after the decode succeeds;
                                        // Charset.forName throws on an unknown name first.
                                        encodingname = encodingnamelocal;
                                }
     }
    
    
    
    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';

    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';
    /**
     * The system separator character.
     */
    private static final char SYSTEM_SEPARATOR = File.separatorChar;
    
    
    /**
     * The extension separator character.
     */
    public static final char EXTENSION_SEPARATOR = '.';
    /**
     * The extension separator String.
     */
    public static final String EXTENSION_SEPARATOR_STR = Character.toString(EXTENSION_SEPARATOR);
    
    /**
     * Returns null for null and "" when there is no extension. For example, "a/b.tar.gz" gives
     * "gz", and "dir.v2/readme" gives "" because its dot comes before the last separator.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == -1) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }
    public static int indexOfExtension(String filename) {
        if (filename == null) {
            return -1;
        }
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR_STR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory name, not to the file.
        return lastSeparator > extensionPos ? -1 : extensionPos;
    }

    public static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return -1;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        // Both separator styles are checked on every platform, so mixed paths still resolve.
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        return Math.max(lastUnixPos, lastWindowsPos);
    }
    
    
    
}
