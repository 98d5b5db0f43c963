package ime.workflow.instance.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;
import flex.messaging.annotations.IAnnotatedProxy;

import java.io.StringReader;
import java.io.StringWriter;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;

@Entity
@Table(name = "WKFL_ProcessTrace")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_PROCESSTRACE_ID")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class ProcessTrace implements IAnnotatedProxy
{
	/**
	 * Persist Fields Block
	 */
	private long id;

	private ProcessInstance owner;

	private String traceXml;

	private Document traceDocument;

	private boolean traceUnreadable;

	/**
	 * Identity ID Methods Block
	 * 
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "id_sequence")
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * owner Methods Block
	 * 
	 */
	@OneToOne(mappedBy = "trace")
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessInstance getOwner()
	{
		return owner;
	}

	public void setOwner(ProcessInstance owner)
	{
		this.owner = owner;
	}

	/**
	 * traceXml Methods Block
	 * 
	 */
	@Lob
	@Column(name = "TraceXML_CB", nullable = false)
	public String getTraceXml()
	{
		return traceXml;
	}

	public void setTraceXml(String traceXml)
	{
		this.traceXml = traceXml;
	}

	/**
	 * Transcient Methods Block
	 * The traceDocument is the dom tree of traceXml
	 * 
	 * 
	 */
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Document getTraceDocument()
	{
		// The parsed tree is cached and never refreshed, so a later setTraceXml does not change a
		// document already built.
		if (traceDocument == null)
		{
			String traceData = getTraceXml();

			try
			{
				// Blank or null text yields an empty document rather than a parse error.
				if (traceData == null || traceData.trim().length() == 0)
				{
					traceDocument = DocumentFactory.getInstance().createDocument();
				}
				else
				{
					// External entities are turned off so that parsing the stored text never reads
					// files or network resources it names.
					SAXReader reader = new SAXReader();
					// do not resolve external entities
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

					traceDocument = reader.read(new StringReader(traceData));
				}
			}
			catch (Exception e)
			{
				// assign a empty document
				traceDocument = DocumentFactory.getInstance().createDocument();
				// A parse failure is printed and the caller gets an empty document; sync then
				// keeps the stored text rather than overwrite it with that document.
				traceUnreadable = true;
				e.printStackTrace();
			}
		}
		return traceDocument;
	}

	/**
	 * synchronize trace traceDocument dom tree to traceXml text member
	 * 
	 */
	public void sync() throws Exception
	{
		if (traceUnreadable)
			return;
		StringWriter sw = new StringWriter();
		traceDocument.write(sw);
		setTraceXml(sw.toString());
	}
}
