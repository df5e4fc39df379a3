/*
 * Intra-page refresh of a page built from its definition (included by dynamicpage.jsp when the page has hot
 * fields). When a hot field of the page form changes (and once when the page loads), the page's fieldsets and
 * fields are posted as XML to IntrapageDTRServlet; the JavaScript it answers is run against the objects below
 * (page, ap, validationLibrary): it sets each fieldset's and field's interest level (1 hides it), values, labels,
 * read-only state and required marks, and inserts the HTML of fields that come into view.
 * Attributes of the script element: data-url (the servlet, with the CSRF token), data-key (transaction/page),
 * data-target (the data collection), data-index (the page's index), data-hot (the hot fields' names).
 */
(function () {
	var script = document.currentScript, form = document.querySelector('.content form');
	if (!script || !form) {
		return;
	}
	var hot = script.getAttribute('data-hot').split(' ');

	function noop() {
	}
	/* Calls the answer makes that the page has no use for (validations, format masks, messages) do nothing. */
	function stub(target) {
		return new Proxy(target, { get: function (t, name) { return name in t ? t[name] : noop; } });
	}
	function level(node) {
		return stub({ setInterestLevel: function (value) { node.hidden = value == 1; } });
	}
	function field(input) {
		var row = input.closest('.field') || input;
		return stub({
			fieldFormatMask: null,
			getInterestLevel: function () { return level(row); },
			setValue: function (value) { input.value = value; },
			setReadOnly: function (readOnly) { input.readOnly = readOnly; },
			setMaxLength: function (length) { input.maxLength = length; },
			setLabelText: function (text) { var label = row.querySelector('label'); if (label) { label.textContent = text; } },
			addRequiredIndicator: function () { row.classList.add('required'); },
			removeRequiredIndicator: function () { row.classList.remove('required'); }
		});
	}
	function fieldset(node) {
		return stub({
			node: node,
			getInterestLevel: function () { return level(node); },
			setLegend: function (text) { var legend = node.querySelector('legend'); if (legend) { legend.textContent = text; } },
			getField: function (id) { var input = node.querySelector('[id="' + id + '"]'); return input ? field(input) : null; }
		});
	}
	window.page = stub({
		form: stub({}),
		getFieldset: function (id) { var node = document.getElementById(id); return node ? fieldset(node) : stub({ getField: function () { return null; } }); },
		getField: function (id) { var input = document.getElementById(id); return input ? field(input) : null; }
	});
	window.ap = stub({
		page: window.page,
		ajaxMessageMap: stub({}),
		/* A field that comes into view: its HTML goes at its position in the fieldset. */
		Field: function (pageForm, htmlId, fieldId, set, interestLevel, type, isHot, autoInvoke, blockDataEntry, html, position) {
			var rows = set.node.querySelectorAll(':scope > .field');
			if (rows[position]) {
				rows[position].insertAdjacentHTML('beforebegin', html);
			} else {
				set.node.insertAdjacentHTML('beforeend', html);
			}
			return field(document.getElementById(htmlId));
		}
	});
	window.validationLibrary = {};

	function xml(text) {
		return String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/"/g, '&quot;');
	}
	function refresh(origin) {
		var request = '<intraPageDTRRequest><page compoundKey="' + xml(script.getAttribute('data-key')) + '"/>'
			+ '<workItemId>' + xml(form.elements.WORKITEMID.value) + '</workItemId><target>' + xml(script.getAttribute('data-target')) + '</target>'
			+ (script.getAttribute('data-index') ? '<index>' + xml(script.getAttribute('data-index')) + '</index>' : '');
		form.querySelectorAll('fieldset[id]').forEach(function (set) {
			request += '<pageElement uniqueId="' + xml(set.id) + '" interestLevel="' + (set.hidden ? 1 : 2) + '"/>';
			set.querySelectorAll('input[name]:not([type=hidden]), select[name], textarea[name]').forEach(function (input, position) {
				request += '<fieldElement uniqueId="' + xml(input.name) + '" pos="' + position + '" interestLevel="'
					+ (input.closest('[hidden]') ? 1 : 2) + '"' + (hot.indexOf(input.name) >= 0 ? ' isHot="true"' : '')
					+ (input === origin ? ' isOrigin="true"' : '') + '>' + xml(input.value) + '</fieldElement>';
			});
		});
		fetch(script.getAttribute('data-url'), { method: 'POST', body: request + '</intraPageDTRRequest>', credentials: 'same-origin',
			headers: { 'Content-Type': 'text/xml; charset=UTF-8' } })
			.then(function (response) { return response.ok ? response.text() : ''; })
			.then(function (answer) { new Function(answer)(); });
	}
	hot.forEach(function (name) {
		var input = form.elements[name];
		if (input && input.tagName) {
			input.addEventListener('change', function () { refresh(input); });
		}
	});
	var first = form.elements[hot[0]];
	if (first && first.tagName) {
		refresh(first);
	}
})();
