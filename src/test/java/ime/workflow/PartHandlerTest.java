/*
 * Checks that loadPart installs a WorkflowService into WorkflowFactory, which holds none before
 * the load. It also checks that a fired domain created event makes the wfdef document folder for
 * the acme domain. Firing the event a second time must leave the files already in that folder in
 * place.
 */
package ime.workflow;

import static ime.workflow.WorkflowTestSupport.*;
import static org.junit.Assert.*;

import ime.core.Environment;
import ime.core.event.Event;
import ime.core.event.EventManager;
import ime.core.workflow.WorkflowFactory;
import ime.document.DocumentStorage;
import ime.workflow.services.WorkflowService;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class PartHandlerTest {

	@BeforeClass
	public static void setUpClass() throws Exception {
		init(PartHandlerTest.class);
	}

	@Test
	public void loadInstallsTheServiceAndDomainCreatedMakesTheFolder() throws Exception {
		assertNull(WorkflowFactory.instance().getWorkflowService());
		loadPart();
		assertTrue(WorkflowFactory.instance().getWorkflowService() instanceof WorkflowService);

		File wfdef = new File(DocumentStorage.getAbsolutePath("acme", "wfdef"));
		assertFalse(wfdef.exists());
		Event created = new Event("domain created", Environment.instance().getDomain(2), null);
		EventManager.instance().fireEvent(created);
		assertTrue(wfdef.isDirectory());
		// This file must still exist after the repeated event.
		File kept = new File(wfdef, "kept.xml");
		assertTrue(kept.createNewFile());
		EventManager.instance().fireEvent(created);
		assertTrue(kept.exists());
	}
}
