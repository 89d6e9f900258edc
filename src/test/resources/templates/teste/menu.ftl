<@menu path="main.xml"/>
<@ftl name="testeFtl"/>
