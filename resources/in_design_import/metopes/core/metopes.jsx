// Placeholder for the metopes InDesign scripts panel: the real scripts are not part of this repository.
alert("metopes");
