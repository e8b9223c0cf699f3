package com.lo2.calendar;

/**
 * The possible answers to an invitation; CANCELLED is set by the organizer.
 */
public enum InvitationStatus {
	/**
	 * The invited party has accepted the invitation.
	 */
	ACCEPTED,

	/**
	 * The invited party is not participating in the event.
	 */
	REJECTED,

	/**
	 * The invitation is still pending a response.
	 */
	PENDING,

	/**
	 * The organizer has cancelled this event.
	 */
	CANCELLED
}
