package com.sap.mobile.healthcare.model.services.todos;

import com.sap.mobile.healthcare.model.base.entities.Entity;
import com.sap.mobile.healthcare.model.services.attachments.Attachment;

import java.util.Date;
import java.util.List;

public interface Todo extends Entity {
	String getId( );
	void setId( final String _id );
	
	String getCategoryId( );
	void setCategoryId( final String _categoryId );

	String getCategoryLabel( );
	void setCategoryLabel( final String _categoryLabel );

	Date getCreatedOn( );
	void setCreatedOn( final Date _createdOn );

	String getCreatorId( );
	void setCreatorId( final String _creatorId );

	String getCreatorRole( );
	void setCreatorRole( final String _creatorRole );

	String getCreatorName( );
	void setCreatorName( final String _creatorName );

	String getProcessorId( );
	void setProcessorId( final String _processorId );

	String getProcessorName( );
	void setProcessorName( final String _processorName );

	String getProcessorRole( );
	void setProcessorRole( final String _processorRole );

	String getCompleterId( );
	void setCompleterId( final String _completerId );

	String getCompleterRole( );
	void setCompleterRole( final String _completerRole );

	Date getCompletedOn( );
	void setCompletedOn( final Date _completedOn );

	String getCompleterName( );
	void setCompleterName( final String _completerName );

	String getText( );
	void setText( final String _text );

	String getStatus( );
	void setStatus( final String _status );

	/**
	 * The flag has its own setter and is not derived from getAttachments in this interface, so the
	 * two can disagree.
	 */
	Boolean hasAttachment( );
	void setHasAttachment( final Boolean _hasAttachment );

	List<Attachment> getAttachments( );

	Boolean isUpdateAllowed( );
	Boolean isDeleteAllowed( );
	Boolean isAddAttachmentAllowed( );
    
	/**
	 * Typed form of the getStatus and setStatus string; toString returns exactly the stored text,
	 * so Status.OPEN.toString() gives "OPEN".
	 */
	public enum Status {
		OPEN( "OPEN" ),
		COMPLETED( "COMPLETED" ),
		UNKNOWN( "UNKNOWN" );
	
		private Status( final String _status ) {
			this.status = _status;
		}
		
		public String toString( ) {
			return status;
		}
		
		/**
		 * Exact, case-sensitive match; anything else, including null or "open" in lower case,
		 * yields UNKNOWN instead of throwing, because equals(null) is false.
		 */
		public static Status fromString( final String _status ) {
			return OPEN.toString( ).equals( _status ) ? OPEN : COMPLETED.toString( ).equals( _status ) ? COMPLETED : UNKNOWN;
		}
		
		private String status = "";
	}
	
	/**
	 * Typed form of getCreatorRole; ProcessorRole and CompleterRole repeat the same four constants
	 * as separate types, so a value of one cannot be passed where another is expected.
	 */
	public enum CreatorRole {
		PHYSICIAN( "PHYSICIAN" ),
		NURSE( "NURSE" ),
		MYSELF( "MYSELF" ),
		OTHERS( "OTHERS" );
		
		private CreatorRole( final String _role ) {
			this.role = _role;
		}
		
		public String toString( ) {
			return role;
		}
		
		/**
		 * Exact, case-sensitive lookup; any unmatched value, such as null or "nurse", also ends at
		 * OTHERS, so the result is never null.
		 */
		public static CreatorRole fromString( final String _role ) {
			return PHYSICIAN.toString( ).equals( _role ) ? PHYSICIAN : NURSE.toString( ).equals( _role ) ? NURSE : MYSELF.toString( ).equals( _role ) ? MYSELF :  OTHERS.toString( ).equals( _role ) ? OTHERS : OTHERS;
		}
		
		private String role = "";
	}

    public enum ProcessorRole {
		PHYSICIAN( "PHYSICIAN" ),
		NURSE( "NURSE" ),
		MYSELF( "MYSELF" ),
		OTHERS( "OTHERS" );
	
		private ProcessorRole( final String _role ) {
			this.role = _role;
		}
		
		public String toString( ) {
			return role;
		}
		
		/**
		 * Same mapping as CreatorRole.fromString: null or unmatched input yields OTHERS.
		 */
		public static ProcessorRole fromString( final String _role ) {
			return PHYSICIAN.toString( ).equals( _role ) ? PHYSICIAN : NURSE.toString( ).equals( _role ) ? NURSE : MYSELF.toString( ).equals( _role ) ? MYSELF :  OTHERS.toString( ).equals( _role ) ? OTHERS : OTHERS;
		}
		
		private String role = "";
	}

	public enum CompleterRole {
		PHYSICIAN( "PHYSICIAN" ),
		NURSE( "NURSE" ),
		MYSELF( "MYSELF" ),
		OTHERS( "OTHERS" );
	
		private CompleterRole( final String _role ) {
			this.role = _role;
		}
		
		public String toString( ) {
			return role;
		}
		
		/**
		 * Same mapping as CreatorRole.fromString: null or unmatched input yields OTHERS.
		 */
		public static CompleterRole fromString( final String _role ) {
			return PHYSICIAN.toString( ).equals( _role ) ? PHYSICIAN : NURSE.toString( ).equals( _role ) ? NURSE : MYSELF.toString( ).equals( _role ) ? MYSELF :  OTHERS.toString( ).equals( _role ) ? OTHERS : OTHERS;
		}
		
		private String role = "";
	}

}
