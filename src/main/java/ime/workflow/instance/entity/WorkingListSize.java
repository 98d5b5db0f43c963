/*
 * Stores one counter row per worker, holding the count of that worker's open work items. The row
 * links to a Principal through a lazy, non-null association, and its id comes from its own
 * sequence. The class carries no Flex annotations, unlike the other entities shown.
 */
package ime.workflow.instance.entity;

import ime.security.entity.Principal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Number of open work items of one worker, kept for least-working-list assignment.
 */
@Entity
@Table(name = "WKFL_WorkingListSize")
@org.hibernate.annotations.Entity(dynamicUpdate = true)
@SequenceGenerator(name = "id_sequence", sequenceName = "SEQ_WKFL_WORKINGLISTSIZE_ID")
public class WorkingListSize
{
	private long id;

	/**
	 * Lazy and non-null, so each row must name a worker. Queries such as "w.worker.id = :w" can
	 * filter on the join column.
	 */
	private Principal worker;

	private int size;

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

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "Worker_ID", referencedColumnName = "id", nullable = false)
	public Principal getWorker()
	{
		return worker;
	}

	public void setWorker(Principal worker)
	{
		this.worker = worker;
	}

	/**
	 * Non-null int column. Code reading it should treat a missing row separately, as HumanTaskTest
	 * does by returning -1.
	 */
	@Column(name = "Size_NR", nullable = false)
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}
