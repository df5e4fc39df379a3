<%-- Asks the debug provider (DebugProvider) for the stored XML of a work item, a view of it or of
     its transaction, or the versions of the loaded libraries. --%>
<h1>XML utility</h1>
<form method="get" action="DebugProvider">
	<p><label>Work item id <input name="work_item_id"></label></p>
	<p><label>Transaction <input name="transaction_id"></label></p>
	<p><label>View <select name="view_type">
		<option value="">Current document</option>
		<option>VIEW_PREVIOUS_DOCUMENT</option>
		<option>VIEW_ORIGINAL_DOCUMENT</option>
		<option>VIEW_ACORD_STANDARD_DOCUMENT</option>
		<option>VIEW_PRECONDITIONS</option>
		<option>VIEW_TDF</option>
		<option>VIEW_MENU</option>
		<option>VIEW_PROPERTIES</option>
		<option>VIEW_JAR_VERSIONINFO</option>
	</select></label></p>
	<p><label><input type="checkbox" name="validate" value="true"> Validate against the schema</label></p>
	<p><button type="submit">Show</button></p>
</form>
