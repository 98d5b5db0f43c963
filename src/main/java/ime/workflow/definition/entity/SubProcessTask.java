/*
 * Defines a node, stored under nodetype "SPT", that names another ProcessDefinition and a
 * StartTask within it as lazy links, plus a reenter mode and form UI text. The id properties
 * expose those links as plain ids, returning -1 for none and building bare reference objects from
 * positive ids. getFormUIXml parses the form UI text on first call and keeps the resulting dom4j
 * Document in a field that has no mapping.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;

import java.io.StringReader;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.io.SAXReader;

@Entity
@DiscriminatorValue("SPT")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class SubProcessTask extends Task {
	/**
	 * Codes for reenterMode. A new task starts at 0, which is neither NEW nor REUSE.
	 */
	public static class ReenterMode{
		public final static int NEW = 1;
		public final static int REUSE = 2;
	}
	
	private String formUI;
	private int reenterMode;

	private ProcessDefinition subprocess;
	private StartTask startTask;
		
	/**
	 * Cache for getFormUIXml. It has no getter, so under property access it is not mapped to a
	 * column.
	 */
	private Document uiXml;

	@Lob
	@Column(name = "FormUI_CB", nullable = true)
	public String getFormUI() {
		return formUI;
	}

	public void setFormUI(String formUI) {
		this.formUI = formUI;
	}
	
	@Column(name="ReenterMode_NR", nullable=true)
	public int getReenterMode() {
		return reenterMode;
	}

	public void setReenterMode(int reenterMode) {
		this.reenterMode = reenterMode;
	}

	/**
	 * Nullable lazy link to the process run as the sub-process, stored in SubProcesssDef_ID and
	 * excluded from Flex.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SubProcesssDef_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public ProcessDefinition getSubprocess() {
		return subprocess;
	}

	public void setSubprocess(ProcessDefinition subprocess) {
		this.subprocess = subprocess;
	}	
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "SubStartTask_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public StartTask getStartTask() {
		return startTask;
	}

	public void setStartTask(StartTask startTask) {
		this.startTask = startTask;
	}

	/**
	 * Returns -1 when no start task is linked, otherwise its id.
	 */
	@Transient
	public long getStartTaskId() {
		StartTask startTask = getStartTask();
		if (startTask == null)
			return -1;
		else
			return startTask.getId();
	}

	/**
	 * A positive id links a new StartTask that carries only that id. Other fields stay unset, so
	 * it acts as a reference by key, and 0 or below leaves the link unchanged.
	 */
	public void setStartTaskId(long id) {
		if (id > 0) {
			StartTask task = new StartTask();
			task.setId(id);
			setStartTask(task);
		}
	}
	
	@Transient
	public long getSubprocessId() {
		ProcessDefinition subprocess = getSubprocess();
		if (subprocess == null)
			return -1;
		else
			return subprocess.getId();
	}

	/**
	 * Same pattern as setStartTaskId: a positive id yields a ProcessDefinition holding just that
	 * id, and other values are ignored.
	 */
	public void setSubprocessId(long id) {
		if (id > 0) {
			ProcessDefinition definition = new ProcessDefinition();
			definition.setId(id);
			setSubprocess(definition);
		}
	}
	
	@Transient
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Document getFormUIXml() {
		// Parsing happens only while the cache is empty. Later calls return the same Document even
		// if setFormUI has since changed the text.
		if (uiXml == null) {
			String formUI = getFormUI();
			try {
				// Null or whitespace-only text produces an empty Document instead of a parse
				// attempt.
				if (formUI == null || formUI.trim().length() == 0) {
					uiXml = DocumentFactory.getInstance().createDocument();
					return uiXml;
				}
				SAXReader reader = new SAXReader();
				// do not resolve external entities or DTDs
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				uiXml = reader.read(new StringReader(formUI));
			} catch (Exception ex) {
				uiXml = DocumentFactory.getInstance().createDocument();
				ex.printStackTrace();
			}
		}
		return uiXml;
	}

	public SubProcessTask() {
		super();
	}

	@Override
	@Transient
	public boolean isPropertyResetable(String propertyName) {
		// Task and Node names are checked first, then formUI and reenterMode. The sub-process and
		// start task links are never reported.
		if (super.isPropertyResetable(propertyName))
			return true;
		if (propertyName.equals("formUI") ||
				propertyName.equals("reenterMode"))
			return true;
		return false;
	}

}
