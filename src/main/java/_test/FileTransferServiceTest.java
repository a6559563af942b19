/*
 * Checks that the log4j.configuration system property names an existing file and prints a warning
 * if it does not. It then creates a FileTransferService and runs testDownload, which prints every
 * downloaded file. testListing builds the same FTP connection settings to print a remote listing
 * instead.
 */
package _test;

import de.pridanex.core.microservices.filetransfer.DownloadedFile;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.FileTransferService;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.RemoteFile;
import de.pridanex.core.microservices.filetransfer.SimpleFileDownloadParameter;
import de.pridanex.core.microservices.filetransfer.SimpleFileListingParameter;
import de.fernausoft.commons.DateUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.List;

public class FileTransferServiceTest
{

  public static void main(String[] args)
  {
    
    // The log4j checks only print warnings; the run continues either way.
    String log4jLocation = System.getProperty("log4j.configuration");
    if (log4jLocation == null)
    {
      System.err.println("Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
    }
    else
    {
      try
      {
        // The property must be an absolute file: URI. A relative or non-file URI makes new File
        // throw, which lands in the catch below.
        final URI uri = new URI(log4jLocation);
        final File f = new File(uri);
        if (!f.exists())
        {
          System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
        }
      }
      catch (Exception e1)
      {
        System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
        e1.printStackTrace();
      }
    }

    // Only FileTransferException and IOException are caught and printed; unchecked exceptions
    // still end main.
    try
    {
      FileTransferService fts = new FileTransferService();

      testDownload(fts);
    }
    catch (FileTransferException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
  }
  
  private static void testListing(FileTransferService fts) throws FileTransferException, IOException
  {
    SimpleFileListingParameter params = new SimpleFileListingParameter();
    params.setRemotePath(".");
    params.setHost("203.0.113.10");
    params.setProtocol(Protocol.FTP);
    params.setPort(11195);
    params.setUsername("FTP_USERNAME");
    params.setPassword("FTP_PASSWORD");
    params.setFtpPassiveMode(true);
    
    List<RemoteFile> files = fts.simpleFileListing(params);
    
    for (RemoteFile rf : files)
    {
      System.out.println(rf);
    }
  }
  
  private static void testDownload(FileTransferService fts) throws FileTransferException, IOException
  {
    SimpleFileDownloadParameter params = new SimpleFileDownloadParameter();
    // The same connection settings as in testListing, with a date limit, a name filter and a local
    // target directory added.
    params.setRemotePath(".");
    params.setHost("203.0.113.10");
    params.setProtocol(Protocol.FTP);
    params.setPort(11195);
    params.setUsername("FTP_USERNAME");
    params.setPassword("FTP_PASSWORD");
    params.setFtpPassiveMode(true);
    
    // The 14-digit string has to match the layout of that formatter, or parse throws
    // DateTimeParseException.
    params.setFilterMaxDate(LocalDateTime.parse("20230125120000", DateUtils.dateTimeFormatter_yyyyMMddHHmmss));

    // As a Java regex, this matches names that begin with MG or GW and end in .csv, such as
    // GW17.csv.
    params.setFilter("(MG|GW).*\\.csv");
    params.setLocalPath("/home/user/Downloads/dltest");
    
    List<DownloadedFile> files = fts.simpleFileDownload(params);
    
    for (DownloadedFile rf : files)
    {
      System.out.println(rf);
    }
  }
  
}
