<?xml version="1.0" encoding="UTF-8"?>
<peaklist>
<raw_file id="0"><name>run1.mzML</name></raw_file>
<raw_file id="1"><name>run2.mzML</name></raw_file>
<row id="1">
<peak column_id="0" mz="445.12" rt="1230.5" height="5000" area="12000" status="DETECTED"/>
<peak column_id="1" mz="445.13" rt="1232.0" height="4000" area="9000" status="ESTIMATED"/>
</row>
<row id="2">
<peak column_id="1" mz="512.30" rt="1500.0" height="800" area="1500" status="DETECTED"/>
</row>
</peaklist>
