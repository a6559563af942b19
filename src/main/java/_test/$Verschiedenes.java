/*
 * Prints the current time in the system zone and in America/Los_Angeles, first through toString
 * and then through a fixed pattern with six fraction digits. It parses each of those strings back
 * and prints the results with their zone ids. It then reads a fixed UTC timestamp and prints it as
 * local wall-clock time in the system default zone.
 */
package _test;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Hauptklasse $Verschiedenes
 */
public class $Verschiedenes
{

  /**
   * Logger
   */
  private static Logger logger = Logger.getLogger($Verschiedenes.class);


  public static void main(String[] args) throws IOException
  {
    
    // Optional sections accept zero to nine fraction digits, tried longest first, plus an optional
    // bracketed zone id. It can therefore read back both strings written by the formatter below.
    DateTimeFormatter parser = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.[SSSSSSSSS][SSSSSSSS][SSSSSSS][SSSSSS][SSSSS][SSSS][SSS][SS][S]]xxx['['VV']']", Locale.ENGLISH);
    // Always writes exactly six fraction digits, the offset with a colon, and the region id in
    // brackets, such as 09:00:00.123456+02:00[Europe/Berlin] after the date.
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx'['VV']'", Locale.ENGLISH);
    
    ZonedDateTime zdt1 = ZonedDateTime.now();
    // Same instant on the time line, but a different wall-clock time and offset than zdt1.
    ZonedDateTime zdt2 = zdt1.withZoneSameInstant(ZoneId.of("America/Los_Angeles"));
    String s1 = zdt1.toString();
    String s2 = zdt2.toString();
    String s3 = zdt1.format(formatter);
    String s4 = zdt2.format(formatter);
    System.out.println(String.format("s1: %s", s1));
    System.out.println(String.format("s2: %s", s2));
    System.out.println(String.format("s3: %s", s3));
    System.out.println(String.format("s4: %s", s4));
    
    // The toString form includes offset and bracketed zone id, so the default ISO parse restores
    // the region zone and not only a fixed offset.
    ZonedDateTime zdt3 = ZonedDateTime.parse(s1);
    ZonedDateTime zdt4 = ZonedDateTime.parse(s2);
    // The bracketed VV section lets the parsed value keep the region id rather than just the
    // offset.
    ZonedDateTime zdt5 = ZonedDateTime.parse(s3, parser);
    ZonedDateTime zdt6 = ZonedDateTime.parse(s4, parser);
    System.out.println(String.format("zdt3: %s", zdt3.toString()));
    System.out.println(String.format("zdt4: %s", zdt4.toString()));
    System.out.println(String.format("zdt5: %s", zdt5.toString()));
    System.out.println(String.format("zdt6: %s", zdt6.toString()));
    
    
    System.out.println(String.format("zdt1 Name Zeitzone: %s", zdt1.getZone().toString()));
    System.out.println(String.format("zdt2 Name Zeitzone: %s", zdt2.getZone().toString()));
    System.out.println(String.format("zdt3 Name Zeitzone: %s", zdt3.getZone().toString()));
    System.out.println(String.format("zdt4 Name Zeitzone: %s", zdt4.getZone().toString()));
    System.out.println(String.format("zdt5 Name Zeitzone: %s", zdt5.getZone().toString()));
    System.out.println(String.format("zdt6 Name Zeitzone: %s", zdt6.getZone().toString()));
    
    // XX reads "Z" as offset zero, or an offset without a colon such as +0200.
    DateTimeFormatter osbZonedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");
    DateTimeFormatter osbLocalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    
    String osbTime = "2023-08-08T07:00:00Z";
    ZonedDateTime osbTimeParsed = ZonedDateTime.parse(osbTime, osbZonedFormat);
    // Converting before formatting matters because osbLocalFormat drops the offset; in a +02:00
    // zone, 07:00:00Z prints as 09:00:00.
    System.out.println(osbTimeParsed.withZoneSameInstant(ZoneId.systemDefault()).format(osbLocalFormat));
    
  }
  
  
}
