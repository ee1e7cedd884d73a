/*
 * Runs callbacks as Eclipse background jobs, tagging each job with an optional UI element ID under
 * one shared property key. Creating the component installs a progress provider on the global job
 * manager. For each job, that provider asks the optionally injected ProgressMonitorProvider for a
 * monitor built from the job's name and its tagged ID. When no ProgressMonitorProvider is bound,
 * it returns a monitor that ignores progress.
 */
package com.soldarex.common.core.internal.job;

import com.soldarex.common.core.job.JobService;
import com.soldarex.common.core.job.ProgressMonitorProvider;

import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.ProgressProvider;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;

@Component
public class JobServiceImpl implements JobService {

	private static final QualifiedName KEY = new QualifiedName(JobService.class.getName(), "uiElementID");
	private ProgressMonitorProvider progressMonitorProvider;

	public JobServiceImpl() {
		// The job manager holds a single progress provider, so this replaces any earlier one for
		// every job in the process, not just the jobs scheduled here.
		Job.getJobManager().setProgressProvider(new ProgressProviderImpl());
	}

	@Override
	public void runAsJob(String name, ICoreRunnable runnable, String uiElementID) {
		Job job = Job.create(name, runnable);
		job.setProperty(KEY, uiElementID);
		job.schedule();
	}

	@Reference(cardinality = ReferenceCardinality.OPTIONAL)
	public void setProgressMonitorProvider(ProgressMonitorProvider progressMonitorProvider) {
		this.progressMonitorProvider = progressMonitorProvider;
	}

	public ProgressMonitorProvider getProgressMonitorProvider() {
		return progressMonitorProvider;
	}

	public class ProgressProviderImpl extends ProgressProvider {

		@Override
		public IProgressMonitor createMonitor(Job job) {
			if(progressMonitorProvider != null) {
				String uiElementID = (String) job.getProperty(KEY);
				return getProgressMonitorProvider().createProgressMonitor(job.getName(), uiElementID);
			}
			return new NullProgressMonitor();
		}
	}

	@Override
	public void runAsJob(String name, ICoreRunnable runnable) {
		runAsJob(name, runnable, null);
	}
}
