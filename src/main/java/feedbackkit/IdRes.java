package feedbackkit;

import app.rate.ViewIds;

/** The feedback screen's view and menu ids: those of ViewIds, which public.xml pins in R. */
public abstract class IdRes extends ViewIds {
}
