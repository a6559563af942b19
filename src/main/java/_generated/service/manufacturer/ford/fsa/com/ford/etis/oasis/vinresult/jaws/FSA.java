package _generated.service.manufacturer.ford.fsa.com.ford.etis.oasis.vinresult.jaws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * One field service action in the answer of the former FSA web service (no property is read).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FSA", namespace = "http://com.ford.etis.oasis.vinresult/jaws")
public class FSA {
}
