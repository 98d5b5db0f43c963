/*
 * Defines a human work step, stored under nodetype "HT". It records how work is assigned (a rule,
 * a method and a script of up to 4096 characters), an optional role and department group, form
 * settings and a notify mode. The lazy Role and Group links are excluded from Flex transfer and
 * mirrored by id properties that use -1 for none. isPropertyResetable adds the assignment, form
 * and notify names to those reported by Task and Node.
 */
package ime.workflow.definition.entity;

import flex.messaging.annotations.FlexClass;
import flex.messaging.annotations.FlexField;

import ime.core.entity.Group;
import ime.security.entity.Role;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;

@Entity
@DiscriminatorValue("HT")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class HumanTask extends Task {
	/**
	 * Codes for the assignMethod column start at 1. A newly built task's assignMethod of 0 matches
	 * none of them until a setter runs.
	 */
	public static class AssignMethod{
		public static final int LEAST_WORKING_LIST = 1;
		public static final int FCFA = 2;
		public static final int ROUND_ROBIN = 3;
		public static final int ALL_EXCLUSIVE = 4;
		public static final int ALL = 5;
	}
	
	/**
	 * The form pair and the notify pair below both use the values 1 and 2, so a stored number only
	 * has meaning through the field that holds it.
	 */
	public static int CREATE_FORM = 1;
	public static int EDIT_FORM = 2;
	
	public static int MESSENGER_NOTIFY = 1;
	public static int EMAIL_NOTIFY = 2;

	/**
	 * Int fields start at 0, so a new task's assignRule equals AssignRule.DEPT_BASED and its
	 * formAction, formState and notifyMode are 0.
	 */
	private int assignRule;
	private int assignMethod;
	private String assignScript;
	private Role role;
	private Group departmentGroup;		
	private String formParam;
	private int formAction;
	private String formUrl;
	private int formState;
	private String formUI;
	private int notifyMode;

	public HumanTask() {
		super();	
	}
	
	/**
	 * Lazy and nullable, and excluded from Flex. Clients read and set it through
	 * getRoleId/setRoleId instead.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="Role_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * Same pattern as the role link, mirrored by getDepartmentGroupId/setDepartmentGroupId.
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="DepartmentGRP_ID",referencedColumnName="id",nullable=true)
	@FlexField(fieldType=FlexField.FlexFieldType.Excluded)
	public Group getDepartmentGroup() {
		return departmentGroup;
	}

	public void setDepartmentGroup(Group departmentGroup) {
		this.departmentGroup = departmentGroup;
	}	
	
	@Column(name="AssignMethod_NR", nullable=true)
	public int getAssignMethod() {
		return assignMethod;
	}

	public void setAssignMethod(int assignMethod) {
		this.assignMethod = assignMethod;
	}
	
	
	@Column(name="AssignRule_NR", nullable=true)
	public int getAssignRule() {
		return assignRule;
	}

	public void setAssignRule(int assignRule) {
		this.assignRule = assignRule;
	}

	/**
	 * The column holds up to 4096 characters, the same limit as the scripts inherited from Task.
	 */
	@Column(name="AssignScript_TX", nullable=true, length=4096)
	public String getAssignScript() {
		return assignScript;
	}

	public void setAssignScript(String assignScript) {
		this.assignScript = assignScript;
	}
	
	@Column(name="FormUrl_TX", length=512, nullable=true)
	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

	@Column(name = "FormState_NR", nullable = true)
	public int getFormState() {
		return formState;
	}

	public void setFormState(int formState) {
		this.formState = formState;
	}

	/**
	 * Stored as a character LOB, so the form UI text has no length limit here, unlike formUrl
	 * (512) and formParam (1024).
	 */
	@Lob
	@Column(name = "FormUI_CB", nullable = true)
	public String getFormUI() {
		return formUI;
	}

	public void setFormUI(String formUI) {
		this.formUI = formUI;		
	}
	
	@Column(name = "FormParam_TX", length = 1024, nullable = true)
	public String getFormParam() {
		return formParam;
	}

	public void setFormParam(String formParam) {
		this.formParam = formParam;
	}

	@Column(name = "FormAction_NR", nullable = true)
	public int getFormAction() {
		return formAction;
	}

	public void setFormAction(int formAction) {
		this.formAction = formAction;
	}
	
	@Column(name="NotifyMode_NR", nullable=true)
	public int getNotifyMode() {
		return notifyMode;
	}

	public void setNotifyMode(int notifyMode) {
		this.notifyMode = notifyMode;
	}

	/**
	 * Returns -1 when no group is linked, otherwise that group's id.
	 */
	@Transient
	public long getDepartmentGroupId() {
		Group departmentGroup = getDepartmentGroup();
		if (departmentGroup == null)
			return -1;
		else
			return departmentGroup.getId();
	}
	
	/**
	 * Only positive ids take effect. A -1 read from getDepartmentGroupId and sent back leaves the
	 * existing group as it is.
	 */
	public void setDepartmentGroupId(long id) {
		if (id > 0)
			setDepartmentGroup(new Group(id));
	}
	
	/**
	 * Returns -1 when no role is linked, otherwise that role's id.
	 */
	@Transient
	public long getRoleId() {
		Role role = getRole();
		if (role == null)
			return -1;
		else
			return role.getId();
	}
	
	/**
	 * For example, setRoleId(12) links a new Role built from 12, while 0 or -1 is ignored and
	 * never unlinks.
	 */
	public void setRoleId(long id) {
		if (id > 0)
			setRole(new Role(id));
	}
	
	/**
	 * Codes for assignRule. DEPT_BASED through ROLE_BASED reuse the values of
	 * HumanStartTask.EnableRule, and RULE_DEFINED and USER_SELECT add 3 and 4.
	 */
	public static class AssignRule {
		public static final int DEPT_BASED = 0;
		public static final int TEAM_BASED = 1;
		public static final int ROLE_BASED = 2;
		public static final int RULE_DEFINED = 3;
		public static final int USER_SELECT = 4;
	}

	@Override
	@Transient
	public boolean isPropertyResetable(String propertyName) {
		// Inherited names from Task and Node are checked first, then the names listed here. A null
		// name throws NullPointerException.
		if (super.isPropertyResetable(propertyName))
			return true;
		if (propertyName.equals("assignRule") || 
				propertyName.equals("assignMethod") ||
				propertyName.equals("assignScript") || 
				propertyName.equals("formUrl") || 
				propertyName.equals("submitList") ||
				propertyName.equals("formUI") ||
				propertyName.equals("formState") ||
				propertyName.equals("formParam") ||
				propertyName.equals("workForm") ||
				propertyName.equals("formAction") ||
				propertyName.equals("notifyMode"))
			return true;
		return false;
	}
}
