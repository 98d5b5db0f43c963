/*
 * Defines a start node, stored under nodetype "HS", that adds an enable rule, an optional role and
 * department group, and form settings. The role and group are lazy associations kept out of Flex
 * transfer. getRoleId/setRoleId and getDepartmentGroupId/setDepartmentGroupId carry them as plain
 * ids, with -1 meaning none. isPropertyResetable extends the inherited names with this class's
 * rule and form fields.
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
@DiscriminatorValue("HS")
@FlexClass(classType = FlexClass.FlexClassType.RemoteObject)
public class HumanStartTask extends StartTask {
	/**
	 * DEPT_BASED is 0, which is also the value a new task's int enableRule starts with, so an
	 * unset rule reads as DEPT_BASED.
	 */
	public static class EnableRule{
		public static final int DEPT_BASED = 0;
		public static final int TEAM_BASED = 1;
		public static final int ROLE_BASED = 2;
	}
	
	private int enableRule;
	private Role role;
	private Group departmentGroup;
	private String workForm;
	private String formParam;
	private String formUrl;
	private String formUI;

	public HumanStartTask() {
		super();
	}

	/**
	 * Marked Excluded for Flex, so clients see the role only through getRoleId/setRoleId, which
	 * are not excluded.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Role_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Role getRole() {
		return this.role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DepartmentGRP_ID", referencedColumnName = "id", nullable = true)
	@FlexField(fieldType = FlexField.FlexFieldType.Excluded)
	public Group getDepartmentGroup() {
		return this.departmentGroup;
	}

	public void setDepartmentGroup(Group departmentGroup) {
		this.departmentGroup = departmentGroup;
	}

	@Column(name = "EnableRule_NR", nullable = true)
	public int getEnableRule() {
		return this.enableRule;
	}

	public void setEnableRule(int enableRule) {
		this.enableRule = enableRule;
	}
	
	/**
	 * Form URL is limited to 512 characters, while formParam below allows 1024 and workForm 255.
	 */
	@Column(name = "FormUrl_TX", length = 512, nullable = true)
	public String getFormUrl() {
		return formUrl;
	}

	public void setFormUrl(String formUrl) {
		this.formUrl = formUrl;
	}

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

	@Column(name = "WorkForm_TX", length = 255, nullable = true)
	public String getWorkForm() {
		return workForm;
	}

	public void setWorkForm(String workForm) {
		this.workForm = workForm;
	}

	/**
	 * Returns -1 when no group is linked, otherwise the linked group's id.
	 */
	@Transient
	public long getDepartmentGroupId() {
		Group departmentGroup = getDepartmentGroup();
		if (departmentGroup == null) {
			return -1;
		} else
			return departmentGroup.getId();
	}

	/**
	 * Ids of 0 or less are ignored. Passing back the -1 from getDepartmentGroupId therefore leaves
	 * the current group in place rather than clearing it. A positive id replaces the link with a
	 * new Group constructed from that id.
	 */
	public void setDepartmentGroupId(long id) {
		if (id > 0)
			setDepartmentGroup(new Group(id));
	}

	@Transient
	public long getRoleId() {
		Role role = getRole();
		if (role == null) {
			return -1;
		} else
			return role.getId();
	}

	/**
	 * Same rule as setDepartmentGroupId. For example, setRoleId(7) links a new Role built from 7,
	 * while setRoleId(-1) or setRoleId(0) changes nothing.
	 */
	public void setRoleId(long id) {
		if (id > 0)
			setRole(new Role(id));
	}

	@Override
	@Transient
	public boolean isPropertyResetable(String propertyName) {
		// Inherited names are checked first through Task and Node, then this class's own. A null
		// name throws NullPointerException from equals.
		if (super.isPropertyResetable(propertyName))
			return true;
		if (propertyName.equals("enableRule") || 
				propertyName.equals("formUrl") || 
				propertyName.equals("submitList") ||
				propertyName.equals("formUI") ||
				propertyName.equals("formParam") ||
				propertyName.equals("workForm"))
			return true;
		return false;
	}
}
